/* Stand-in for the app's native library "commons": App loads it at class load, and no Java code
 * calls into it, so it holds nothing. */
