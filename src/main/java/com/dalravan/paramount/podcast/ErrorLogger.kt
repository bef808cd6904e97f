package com.dalravan.paramount.podcast

// Error callback that ignores the message it gets
internal val logError: (String) -> Unit = { error: String -> }
