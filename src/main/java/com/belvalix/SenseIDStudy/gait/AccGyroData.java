/*
 * Pairs one accelerometer window with one gyroscope window so both travel together; the fields are
 * public and mutable, and toString delegates to each SensorData.
 */
package com.belvalix.SenseIDStudy.gait;

/**
 * Store accelerometer and gyroscope data together
 */
public class AccGyroData {
    public SensorData accData;
    public SensorData gyroData;

    public AccGyroData(SensorData accData, SensorData gyroData) {
        this.accData = accData;
        this.gyroData = gyroData;
    }

    @Override
    public String toString() {
        return "AccGyroData{" +
                "accData=" + accData +
                ", gyroData=" + gyroData +
                '}';
    }
}
