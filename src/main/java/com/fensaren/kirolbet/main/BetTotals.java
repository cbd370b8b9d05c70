/*
 * Holds five balances and sums them on request. computeTotal always adds deposit and prizes, then
 * chooses which other balances to add from the type that BalanceTypeResolver.resolve() returns.
 * getMainBalance returns only that deposit-plus-prizes base.
 */
package com.fensaren.kirolbet.main;

import com.fensaren.kirolbet.managers.BalanceTypeResolver;

/**
 * {@link BetTotals} keeps a set of static totals that are added up by {@link #computeTotal()}.
 */
public class BetTotals {

    /**
     * These are static, so every caller reads and writes the same values; they start at 0.0 and
     * reset() puts all five back there.
     */
    static private double depositBalance, prizeBalance, betBalance, casinoBalance, slotsBalance;

    public static double getCasinoBalance() {
        return casinoBalance;
    }

    public static double getBetBalance() {
        return betBalance;
    }

    public static double getSlotsBalance() {
        return slotsBalance;
    }

    public static double computeTotal() {
        // totalBet is left unassigned here; every branch of the switch below sets it, which Java's
        // definite-assignment check requires before the return can read it.
        double mainPart = depositBalance + prizeBalance, totalBet;
        // With deposit 1, prizes 2, bet 3, casino 4, slots 5: type 0 gives 15 (all five), 9 gives 7
        // (deposit+prizes+casino), 11 gives 8 (deposit+prizes+slots), and any other type gives 6
        // (deposit+prizes+bet).
        switch (Integer.valueOf(BalanceTypeResolver.resolve())) {
            case 0:
                mainPart = mainPart + betBalance + casinoBalance;
                totalBet = slotsBalance;
                break;
            case 9:
                totalBet = casinoBalance;
                break;
            case 11:
                totalBet = slotsBalance;
                break;
            default:
                totalBet = betBalance;
                break;
        }
        return mainPart + totalBet;
    }

    public static double getMainBalance() {
        return depositBalance + prizeBalance;
    }

    /**
     * Zeroes all five balances, so both computeTotal and getMainBalance return 0 afterwards
     * whatever type is resolved.
     */
    public static void reset() {
        depositBalance = 0;
        prizeBalance = 0;
        betBalance = 0;
        casinoBalance = 0;
        slotsBalance = 0;
    }

    public static void setCasinoBalance(double casino) {
        casinoBalance = casino;
    }

    public static void setBetBalance(double bet) {
        betBalance = bet;
    }

    public static void setSlotsBalance(double slots) {
        slotsBalance = slots;
    }

    public static void setDepositBalance(double deposit) {
        depositBalance = deposit;
    }

    public static void setPrizeBalance(double prizes) {
        prizeBalance = prizes;
    }
}
