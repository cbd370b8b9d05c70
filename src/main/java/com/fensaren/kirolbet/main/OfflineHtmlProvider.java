/*
 * Builds the HTML page shown when the service is unavailable, choosing a portrait or landscape
 * layout from the device's current configuration orientation. Fonts, separator colour, gradient
 * colours and both message texts come from string resources each time a page is built, so the
 * output follows the active locale and configuration. getOfflineHtml is the only public entry
 * point; it asks ScreenUtils for the orientation and picks one of the two private builders.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;

import com.fensaren.av.main.R;

/**
 * Kept for resource lookups and the orientation query, so it must stay valid for as long as pages
 * are requested.
 */
public class OfflineHtmlProvider {
    private Context context;

    /**
     * 1 and 2 are the values Android's Configuration uses for portrait and landscape, which
     * ScreenUtils.getOrientation returns.
     */
    private int ORIENTATION_PORTRAIT = 1;
    private int ORIENTATION_LANDSCAPE = 2;

    public OfflineHtmlProvider(Context context) {
        this.context = context;
    }

    /**
     * Landscape layout: paragraphs take 80% width, the image is 30% wide with a 3% bottom margin,
     * and the background is positioned at 50% 60%. The gradient resources are placed inside
     * rgba(...), so each must hold comma-separated colour components. Resource text is inserted
     * verbatim into the markup. The image name is relative and only resolves against the base URL
     * the page is loaded with.
     */
    private String buildLandscapeHtml() {
        return "<html>"
                + "<head>"
                + "<style type='text/css'>"
                + "@font-face{font-family:'TitilliumWeb-SemiBold';src: url('"+context.getString(R.string.fuente_negrita_sinconexion)+"');}"
                + "@font-face{font-family:'TitilliumWeb-Regular';src: url('"+context.getString(R.string.fuente_normal_sinconexion)+"');}"
                + "body{"
                + "border-top: 2px solid "+context.getString(R.string.color_linea_separadora_sin_conexion)+";"
                + " width: 100%;"
                + " bottom: 0;"
                + " left: 0;"
                + "content: '';"
                + "  margin:0px;"
                + " background: linear-gradient(to right, rgba("+context.getString(R.string.color_fondo_gradiante_start_sin_conexion)+") 0%, rgba("+context.getString(R.string.color_fondo_gradiante_end_sin_conexion)+") 100%);"
                + " background-repeat:no-repeat;"
                + " background-size:cover;"
                + " background-position: 50% 60%;"
                + " color:#ffffff;"
                + "font-size:100%;"
                + " font-family:Helvetica, sans-serif;"
                + "}"
                + "p{"
                + "text-align:center;"
                + " width:80%;"
                + " margin:0 auto;"
                + "}"
                + ".pServicio{"
                + "font-family:'TitilliumWeb-SemiBold';"
                + " font-size: 22px;"
                + " width: 80%;"
                + " line-height: 1.2;"
                + "}"
                + ".pMolestias{"
                + "font-family:'TitilliumWeb-Regular';"
                + " width: 80%;"
                + " margin-top:5px;"
                + "}"
                + "img{"
                + "width:30%;"
                + " display:block;"
                + " margin: 0 auto 3% auto;"
                + "}"
                + "</style>"
                + "</head>"
                + "<body>"
                + "<img src='sin conexion.png'>"
                + "<p class='pServicio'>" + context.getString(R.string.servicioNoDisponible1) + "</p>"
                + "<p class='pMolestias'>" + context.getString(R.string.servicioNoDisponible2) + "</p>"
                + "</body>"
                + "</html>";
    }

    /**
     * Portrait layout: the same page as the landscape one, except paragraphs span 100%, the image
     * fills the width up to 400px and is centred, and the background is positioned at 60% 60%.
     */
    private String buildPortraitHtml() {
        return "<html>"
                + "<head>"
                + "<style type='text/css'>"
                + "@font-face{font-family:'TitilliumWeb-SemiBold';src: url('"+context.getString(R.string.fuente_negrita_sinconexion)+"');}"
                + "@font-face{font-family:'TitilliumWeb-Regular';src: url('"+context.getString(R.string.fuente_normal_sinconexion)+"');}"
                + "body{"
                + "border-top: 2px solid "+context.getString(R.string.color_linea_separadora_sin_conexion)+";"
                + " width: 100%;"
                + " bottom: 0;"
                + " left: 0;"
                + "content: '';"
                + "  margin:0px;"
                + " background: linear-gradient(to right, rgba("+context.getString(R.string.color_fondo_gradiante_start_sin_conexion)+") 0%, rgba("+context.getString(R.string.color_fondo_gradiante_end_sin_conexion)+") 100%);"
                + " background-repeat:no-repeat;"
                + " background-size:cover;"
                + " background-position: 60% 60%;"
                + " color:#ffffff;"
                + "font-size:100%;"
                + " font-family:Helvetica, sans-serif;"
                + "}"
                + "p{"
                + "text-align:center;"
                + " width:100%;"
                + " margin:0 auto;"
                + "}"
                + ".pServicio{"
                + "font-family:'TitilliumWeb-SemiBold';"
                + " font-size: 22px;"
                + " width: 80%;"
                + " line-height: 1.2;"
                + "}"
                + ".pMolestias{"
                + "font-family:'TitilliumWeb-Regular';"
                + " width: 80%;"
                + " margin-top:5px;"
                + "}"
                + "img{"
                + "width:100%;"
                + " display:block;"
                + " max-width:400px;"
                + " margin-left:auto; margin-right:auto"
                + "}"
                + "</style>"
                + "</head>"
                + "<body>"
                + "<img src='sin conexion.png'>"
                + "<p class='pServicio'>" + context.getString(R.string.servicioNoDisponible1) + "</p>"
                + "<p class='pMolestias'>" + context.getString(R.string.servicioNoDisponible2) + "</p>"
                + "</body>"
                + "</html>";
    }

    private int getOrientation() {
        return ScreenUtils.getOrientation(context);
    }

    /**
     * Only an orientation equal to 1 (portrait) gets the portrait page. Landscape, undefined (0)
     * or any other value falls through to the landscape page.
     */
    public String getOfflineHtml() {
        if (getOrientation() == ORIENTATION_PORTRAIT) {
            return buildPortraitHtml();
        } else {
            return buildLandscapeHtml();
        }
    }
}
