package com.dalravan.paramount.model

/**
 * Body of a podcast menu reply: {"data": {...}}.
 */
data class BaseModel(
    val data: Data
)
