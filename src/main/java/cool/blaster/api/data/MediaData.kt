/*
 * Empty abstract subtype of Data that marks media payloads.
 */
package cool.blaster.api.data

abstract class MediaData : Data()
