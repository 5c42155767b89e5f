// Stand-in for pedroSG94 encoder's NoFilterRender (not served).
package com.pedro.encoder.input.gl.render.filters;

public class NoFilterRender extends BaseFilterRender {
}
