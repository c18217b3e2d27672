package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/**
 * The parts of a shop product the SDK reads: its key and the form fields it needs filled.
 */
@Serializable
data class Product(val key: String, val fields: List<String> = listOf())

/**
 * A product with the values the user filled in for its fields.
 */
@Serializable
data class ProductDataForm(val product: Product, val values: Map<String, String> = mapOf())
