/*
 * Fetches the music list with a GET and parses the reply into MusicList.
 */
package cool.blaster.api.method

import cool.blaster.api.data.MusicList

class MelodiesRequest : Method<MusicList>("music", HttpMethod.GET)
