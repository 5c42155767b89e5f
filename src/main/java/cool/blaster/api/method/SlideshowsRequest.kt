/*
 * Declares a plain GET for the slideshow list, with no parameters or body.
 */
package cool.blaster.api.method

import cool.blaster.api.data.SlideshowList

class SlideshowsRequest : Method<SlideshowList>("slideshow", "GET")
