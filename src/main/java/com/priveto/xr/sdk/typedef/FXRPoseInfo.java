/*
 * Pose holder whose rotation quaternion, stored as x, y, z, w, can be read as a fresh four-element
 * copy or as a 4x4 rotation matrix.
 */
package com.priveto.xr.sdk.typedef;

public class FXRPoseInfo {
    private FXRPoseInfo() {}
    public float[] GetQuaternion(){
        float[] quat  = new float[4];
        quat[0] = rotation[0];
        quat[1] = rotation[1];
        quat[2] = rotation[2];
        quat[3] = rotation[3];
        return quat;
    }


    /**
     * Builds a column-major matrix (element index is column*4+row) from the quaternion, with zero
     * translation; for example (0,0,0,1) yields the identity. It assumes the quaternion has unit
     * length.
     */
    public float[] GetMatrix(){
        float[] mat = new float[16];
        final float x = rotation[0];
        final float y = rotation[1];
        final float z = rotation[2];
        final float w = rotation[3];
        mat[0] = 1.0f - 2.0f * y * y - 2.0f * z * z;
        mat[4] = 2.0f * x * y - 2.0f * w * z;
        mat[8] = 2.0f * x * z + 2.0f * w * y;
        mat[1] = 2.0f * x * y + 2.0f * w * z;
        mat[5] = 1.0f - 2.0f * x * x - 2.0f * z * z;
        mat[9] = 2.0f * y * z - 2.0f * w * x;
        mat[2] = 2.0f * x * z - 2.0f * w * y;
        mat[6] = 2.0f * y * z + 2.0f * w * x;
        mat[10] = 1.0f - 2.0f * x * x - 2.0f * y * y;

        mat[3] = 0;
        mat[7] = 0;
        mat[11] = 0;
        mat[12] = 0;
        mat[13] = 0;
        mat[14] = 0;
        mat[15] = 1;
        return mat;
    }

    private float[] rotation;
    private float[] position;
}
