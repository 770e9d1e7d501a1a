/*
 * Reports the app's heap use from Runtime, counting used bytes as totalMemory minus freeMemory,
 * either in whole mebibytes or as a percentage of maxMemory.
 */
package com.solmebex.weather.timestamp.camera.util;

public class MemoryUtil {

    public static long usedMemoryMb() {
        long results = -1;
        try {
            Runtime info = Runtime.getRuntime();
            long totalMem = info.maxMemory();
            long freeMem = info.freeMemory();
            long usedMem = info.totalMemory() - freeMem;
            results = usedMem;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Integer division truncates: 50,000,000 bytes gives 47, and the -1 fallback also divides
        // down to 0.
        return results / 1024 / 1024;
    }

    public static float usedMemoryPercent() {
        float results = 100;
        try {
            Runtime info = Runtime.getRuntime();
            long totalMem = info.maxMemory();
            long freeMem = info.freeMemory();
            long usedMem = info.totalMemory() - freeMem;
            // For example, 64 MB used of a 256 MB max gives 0.25, so 25; a failure leaves 100.
            float usedM = ((float) usedMem / (float) totalMem);
            results = usedM * 100;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }
}
