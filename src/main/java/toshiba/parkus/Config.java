package toshiba.parkus;

public class Config {
    /**
     * Quickly switch on and off some sections of code
     */
    public static boolean displayDialogs = true;
    public static boolean restrictSensorData = true;
    /**
     * Radii are strings because they are stored as text. getCollectionRadius parses them back.
     */
    public static String collectionRadius = "2000"; // radius in meters for collecting sensor data when driving
    public static String defaultParkingRadius = "200";
    public static int heatmapRefreshInterval = 30000; // milliseconds
    public static boolean shouldUpdateHeatmapByDefault = true;
}
