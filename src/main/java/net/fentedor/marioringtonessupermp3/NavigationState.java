package net.fentedor.marioringtonessupermp3;

/**
 * Return bookkeeping shared by the screens; the dashboard clears it after each tile launch.
 */
public class NavigationState {
    public static boolean returnPending;
    public static int returnCount;
}
