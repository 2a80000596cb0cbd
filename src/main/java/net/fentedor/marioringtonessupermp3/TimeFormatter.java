package net.fentedor.marioringtonessupermp3;

/**
 * Formats a player position or duration for the seek bar's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Returns m:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
