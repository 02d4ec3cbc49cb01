package com.priveto.xr.sdk.listener;

/**
 * Listener for IMU samples: gyro, euler and rotation arrive together in one call with a single
 * timestamp.
 */
public interface IMUEventListener {
    /**
     * @brief callback for getting sensor data
     * @param gyro gyro data
     * @param euler euler data
     * @param rotation rotation data
     * @param timestamp timestamp data
     */
    void onSensorChanged(float[] gyro, float[] euler, float[] rotation, long timestamp);
}
