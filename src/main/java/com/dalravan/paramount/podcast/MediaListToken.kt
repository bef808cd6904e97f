/*
 * Carries the full generic type List<Media> as a Gson type token.
 */
package com.dalravan.paramount.podcast

import com.google.gson.reflect.TypeToken
import com.dalravan.paramount.model.Media

class MediaListToken : TypeToken<List<Media>>()
