/*
 * Game page URLs, kept as vars so they can change at run time.
 */
package configs

object H5 {
    var GAME_URL = "http://cdn.example/game/index.html"
    var OLD_GAME_URL = "http://cdn.example/game/old/index.html"
}
