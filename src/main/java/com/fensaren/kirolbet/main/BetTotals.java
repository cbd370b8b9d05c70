package com.fensaren.kirolbet.main;

import com.fensaren.kirolbet.managers.BalanceTypeResolver;

/**
 * {@link BetTotals} keeps a set of static totals that are added up by {@link #computeTotal()}.
 */
public class BetTotals {

    /**
     * Process-wide static totals. They keep their values until set again or reset.
     */
    static private double totalA, totalB, totalC, totalD, totalE;

    public static double getTotalD() {
        return totalD;
    }

    public static double getTotalC() {
        return totalC;
    }

    public static double getTotalE() {
        return totalE;
    }

    public static double computeTotal() {
        double mainPart = totalA + totalB, totalBet;
        // With A=1, B=2, C=3, D=4, E=5: type 0 gives 15 (all five), 9 gives 7 (A+B+D), 11 gives 8
        // (A+B+E), and any other type gives 6 (A+B+C).
        switch (Integer.valueOf(BalanceTypeResolver.resolve())) {
            case 0:
                mainPart = mainPart + totalC + totalD;
                totalBet = totalE;
                break;
            case 9:
                totalBet = totalD;
                break;
            case 11:
                totalBet = totalE;
                break;
            default:
                totalBet = totalC;
                break;
        }
        return mainPart + totalBet;
    }

    public static double getTotalAB() {
        return totalA + totalB;
    }

    public static void reset() {
        totalA = 0;
        totalB = 0;
        totalC = 0;
        totalD = 0;
        totalE = 0;
    }

    public static void setTotalD(double situadoco) {
        totalD = situadoco;
    }

    public static void setTotalC(double calimax) {
        totalC = calimax;
    }

    public static void setTotalE(double puntos) {
        totalE = puntos;
    }

    public static void setTotalA(double apuesta) {
        totalA = apuesta;
    }

    public static void setTotalB(double compleUrtea) {
        totalB = compleUrtea;
    }
}
