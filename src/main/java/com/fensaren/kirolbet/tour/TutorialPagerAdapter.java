/*
 * Supplies tutorial pages to a ViewPager from three parallel lists of resource ids: images, body
 * texts and titles. getCount follows the image list, so the body and title lists must be at least
 * as long. instantiateItem inflates one page layout per position, fills it and adds it to the
 * pager, returning the page view itself as the key. isViewFromObject and destroyItem rely on that
 * key being the page's root view.
 */
package com.fensaren.kirolbet.tour;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;

import java.util.List;

/**
 * Creada para la gestion del tuturial. Aqui se controla el número de items y sus contenidos.
 */

public class TutorialPagerAdapter extends PagerAdapter {


    Context context;
    LayoutInflater inflater;
    List<Integer> imageIds;
    String[] titleStrings;
    String[] bodyStrings;

    private List<Integer> bodyIds;
    private List<Integer> titleIds;
    /**
     * These fields are overwritten on each instantiateItem call and end up holding the views of
     * the most recently built page.
     */
    private ImageView imageView;
    private TextView bodyText;
    private TextView titleText;

    public TutorialPagerAdapter(Context context, List<Integer> imageIds, List<Integer> textIds, List<Integer> titleIds) {

        this.context = context;
        this.titleStrings = titleStrings;
        this.bodyStrings = bodyStrings;
        this.imageIds = imageIds;
        this.bodyIds = textIds;
        this.titleIds = titleIds;
    }

    /**
     * The cast requires the root of viewpager_item to be a RelativeLayout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	
    	// Remove viewpager_item.xml
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {

        // Positions run from 0 to size minus one and index all three lists.
        return imageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compared by identity, matching the view that instantiateItem returned as the key.
        return view == ((RelativeLayout) object);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cargamos el layout llamado viewpager_item para llenarlo con sus valores correspondientes segun su orden
    	Logger.logInfo("tut","instaciaItem");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_item, container, false);

        // Capturamos el imageView, le inyectamos el drawable según la posición
        imageView = (ImageView) itemView.findViewById(R.id.presentacion);
        // A fresh bitmap is decoded for each page every time it is instantiated.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageIds.get(position));
        BitmapDrawable background = new BitmapDrawable(context.getResources(), bitmap);

        // setBackground solo existe a partir de Jelly Bean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(background);
        } else {
            // The deprecated setBackgroundDrawable is used below Jelly Bean.
            imageView.setBackgroundDrawable(background);
        }

        //Cargar titulo
        titleText = (TextView) itemView.findViewById(R.id.tituloTutorial);
        // The typeface is loaded from assets on each call rather than cached.
        Typeface titleTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.fuente_negrita_doble_italica));
        titleText.setTypeface(titleTypeface);
        // setText with an int resolves the id as a string resource.
        titleText.setText(titleIds.get(position));

        // Cargar cuerpo
        bodyText = (TextView) itemView.findViewById(R.id.textoTutorial);
        Typeface bodyTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.fuente_normal));
        bodyText.setTypeface(bodyTypeface);
        bodyText.setText(bodyIds.get(position));

        ((ViewPager) container).addView(itemView);

        return itemView;
    }
}
