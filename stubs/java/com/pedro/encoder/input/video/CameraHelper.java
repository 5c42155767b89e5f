// Stand-in for pedroSG94 encoder's CameraHelper (not served): only the camera facing.
package com.pedro.encoder.input.video;

public class CameraHelper {
    public enum Facing {
        BACK, FRONT
    }
}
