// Stand-in for pedroSG94 encoder's BeautyFilterRender (not served): keeps the level, renders nothing.
package com.pedro.encoder.input.gl.render.filters;

public class BeautyFilterRender extends BaseFilterRender {

    private float beautyLevel = 0.5f;

    public float getBeautyLevel() {
        return beautyLevel;
    }

    public void setBeautyLevel(float beautyLevel) {
        this.beautyLevel = beautyLevel;
    }
}
