/*
 * An empty class that declares no fields or methods.
 */
package com.dalravan.paramount.model

class NotificationResponse {
}
