// Stand-in for pedroSG94 encoder's BaseFilterRender (not served): a filter that renders nothing.
package com.pedro.encoder.input.gl.render.filters;

public abstract class BaseFilterRender {
}
