// Stand-in for the shop server of the ticketing SDK, products from shop-products.json, state per token.
// Orders stay UNPAID until a test calls setPaid.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*

object ShopServer {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val data = Json.parseToJsonElement(File("stubs/host/standin/shop-products.json").readText()).jsonObject
    private val carts = HashMap<String, Cart>()
    private val orders = HashMap<String, MutableList<Order>>()
    private var nextId = 1L
    private val signingKey = SecretKeySpec(Random.nextBytes(32), "HmacSHA256")

    @Serializable
    class Detail(
        val id: Long, val validFrom: String, val validTo: String, val price: Double, val usedQuota: Int? = null,
        var qrCode: String? = null, val originName: String? = null, val holder: String? = null, val dateOfBirth: String? = null
    )

    @Serializable
    class Ticket(
        val id: Long, val ticketId: String, val ticketName: String, val productNumber: String, val tariff: String?,
        val priceLevel: String?, val ticketClass: String?, val ticketType: String?, val price: Double,
        var allowedQuota: Int, var usedQuota: Int, val validFrom: String, val validTo: String,
        val authorizationNumber: String, val details: MutableList<Detail>, var canceled: Boolean = false
    )

    @Serializable
    class Order(
        val id: Long, val bookingDate: String, val price: Double, val vatRate: Double, val tickets: List<Ticket>,
        val productType: String = "Shop", var status: String = "UNPAID", val ciBoId: Long? = null,
        val tracking: JsonObject? = null, val refund: Double? = null, var paymentReference: String? = null
    )

    private class Cart(val items: MutableList<JsonObject> = mutableListOf(), var voucher: String? = null)

    /** Only tests call this: the order's payment arrived. */
    @Synchronized
    fun setPaid(orderId: Long) {
        orders.values.flatten().first { it.id == orderId }.status = "PAID"
    }

    fun register(http: HttpServer) {
        http.createContext("/shop/") { ex -> answer(ex) { synchronized(this) { handle(ex) } } }
    }

    /** Any non-blank bearer token is a login. */
    fun token(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        ?.takeIf { it.isNotEmpty() } ?: refuse(401, "Not logged in")

    fun JsonObject.str(name: String) = this[name]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.num(name: String) = this[name]!!.jsonPrimitive.double

    private fun list(name: String) = data[name]!!.jsonArray.map { it.jsonObject }

    private fun product(key: String?) =
        listOf("direct", "trip", "external").flatMap(::list).firstOrNull { it.str("key") == key } ?: refuse(404, "Unknown product")

    private fun localized(product: JsonObject, lang: String) =
        JsonObject(product + ("name" to product["name"]!!.jsonObject.let { it[lang] ?: it["de"]!! }))

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun round(value: Double) = Math.round(value * 100) / 100.0

    private fun euro(value: Double) = "%.2f EUR".format(Locale.ROOT, value)

    private fun handle(ex: HttpExchange): Any {
        val path = ex.requestURI.path.removePrefix("/shop/").trim('/').split("/")
        val lang = ex.requestHeaders.getFirst("Accept-Language")?.take(2) ?: "de"
        if (ex.requestMethod == "GET" && path[0] == "products") return JsonArray(list(path[1]).map { localized(it, lang) })
        val user = token(ex)
        val own = orders.getOrPut(user) { mutableListOf() }
        val cart = carts.getOrPut(user) { Cart() }
        val bytes = ex.requestBody.readBytes()
        val body by lazy { Json.parseToJsonElement(bytes.decodeToString()) }
        val id = path.firstOrNull { it.all(Char::isDigit) }?.toLong()
        val ticket by lazy {
            own.flatMap { order -> order.tickets.map { order to it } }.firstOrNull { it.second.id == id }
                ?: refuse(404, "Unknown ticket")
        }
        return when (ex.requestMethod + " " + path.joinToString("/") { if (it == id.toString()) "#" else it }) {
            "POST products/validate" -> {
                val product = body.jsonObject["product"]!!.jsonObject
                val listed = list(if (body.jsonObject["directPurchase"]!!.jsonPrimitive.boolean) "direct" else "trip")
                    .firstOrNull { it.str("key") == product.str("key") }
                buildJsonObject {
                    put("valid", listed != null && listed.num("price") == product.num("price"))
                    if (listed != null) put("productDataForm", buildJsonObject {
                        put("product", localized(listed, lang))
                        put("values", JsonObject(emptyMap()))
                    })
                }
            }
            "POST products/validateForm" -> {
                val product = product(body.jsonObject["product"]!!.jsonObject.str("key"))
                val values = body.jsonObject["values"]?.jsonObject
                val missing = product["fields"]!!.jsonArray.map { it.jsonPrimitive.content }.filter { values?.str(it).isNullOrBlank() }
                buildJsonObject {
                    put("valid", missing.isEmpty())
                    put("missingFields", JsonArray(missing.map(::JsonPrimitive)))
                    put("price", product.num("price"))
                }
            }
            "POST products/fromCredit" -> {
                val credit = credit(own, body.jsonObject.str("orderTicketId")?.toLong())
                buildJsonObject {
                    put("key", credit.productNumber)
                    put("name", credit.ticketName)
                    put("price", 0.0)
                    put("fields", JsonArray(emptyList()))
                    put("creditTicketId", credit.id)
                }
            }
            "POST cart/items" -> {
                val product = body.jsonObject["product"]?.jsonObject ?: body.jsonObject
                val listed = localized(product(product.str("key")), lang)
                val creditId = product.str("creditTicketId")?.toLong()?.also { credit(own, it) }
                cart.items += buildJsonObject {
                    put("id", nextId++)
                    put("key", listed.str("key"))
                    put("name", listed["name"]!!)
                    put("values", body.jsonObject["values"] ?: JsonObject(emptyMap()))
                    put("creditTicketId", creditId)
                    put("price", if (creditId != null) 0.0 else listed.num("price"))
                }
                cart.toJson()
            }
            "POST cart/remove" -> {
                val ids = body.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.long }
                cart.items.removeAll { it["id"]!!.jsonPrimitive.long in ids }
                cart.toJson()
            }
            "DELETE cart" -> Cart().also { carts[user] = it }.toJson()
            "POST cart/voucher" -> {
                cart.voucher = body.jsonObject.str("code")?.takeIf { it in data["vouchers"]!!.jsonObject } ?: refuse(404, "Unknown voucher")
                cart.toJson()
            }
            "DELETE cart/voucher" -> cart.apply { voucher = null }.toJson()
            "POST orders" -> {
                if (cart.items.isEmpty()) refuse(409, "The cart is empty")
                val order = Order(nextId++, now().toString(), cart.toJson().num("total"), data.num("vatRate"), cart.items.mapNotNull { ticketOf(it, own) })
                own += order
                carts[user] = Cart()
                status(order)
            }
            "POST orders/result" -> {
                val order = own.firstOrNull { it.id == body.jsonObject.str("orderId")?.toLong() } ?: refuse(404, "Unknown order")
                order.paymentReference = body.jsonObject.str("paymentReference")
                status(order)
            }
            "POST orders/cibo" -> {
                val trip = body.jsonObject
                val tracking = trip["tracking"]?.jsonObject
                val price = trip.num("price")
                val start = tracking?.str("departure") ?: now().toString()
                val detail = Detail(nextId++, start, tracking?.str("arrival") ?: start, price, originName = trip.str("originName"))
                val ticket = Ticket(nextId++, "CIBO", "CiBo", "CIBO", null, null, "2", "cibo", price, -1, 0, start, detail.validTo, "", mutableListOf(detail))
                val order = Order(nextId++, now().toString(), price, data.num("vatRate"), listOf(ticket), "CiBo",
                    ciBoId = trip["ciBoId"]!!.jsonPrimitive.long, tracking = tracking, refund = trip["refund"]?.jsonPrimitive?.doubleOrNull)
                own += order
                status(order)
            }
            "GET orders" -> {
                val query = ex.requestURI.rawQuery?.split("&")?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") } ?: emptyMap()
                val booked = own.filter { order ->
                    order.status == "PAID" && query["from"]?.let { Instant.parse(order.bookingDate) >= Instant.parse(it) } != false &&
                        query["to"]?.let { Instant.parse(order.bookingDate) <= Instant.parse(it) } != false
                }.drop(query["index"]?.toInt() ?: 0)
                json.encodeToString(booked.take(query["maxNumber"]?.toInt()?.takeIf { it > 0 } ?: booked.size))
            }
            "GET orders/cibo/#" -> json.encodeToJsonElement(own.firstOrNull { it.ciBoId == id } ?: refuse(404, "Unknown CiBo order"))
            "GET tickets/#/barcode" -> {
                val (order, ticket) = ticket
                if (order.status != "PAID") refuse(402, "The order is not paid")
                if (ticket.canceled) refuse(410, "The ticket is canceled")
                val content = "${ticket.id};${ticket.productNumber};${ticket.validFrom};${ticket.validTo}".toByteArray()
                val mac = Mac.getInstance("HmacSHA256").apply { init(signingKey) }.doFinal(content)
                val code = Base64.getEncoder().encodeToString(content) + "." + Base64.getEncoder().encodeToString(mac)
                ticket.details.forEach { it.qrCode = code }
                buildJsonObject { put("ticketId", ticket.id); put("barcode", code) }
            }
            "GET tickets/#/invoice" -> {
                val order = ticket.first
                val total = order.price - (order.refund ?: 0.0)
                pdf(listOf("Invoice ${order.id}", "Date ${order.bookingDate}", "") +
                    order.tickets.map { "${it.ticketName}: ${euro(it.price)}" } +
                    listOf("", "Total: ${euro(total)}",
                        "incl. VAT ${order.vatRate}%: ${euro(total * order.vatRate / (100 + order.vatRate))}", "Status: ${order.status}"))
            }
            "POST tickets/#/cancel" -> {
                val ticket = ticket.second
                if (ticket.ticketType != "subscription") refuse(409, "Not a subscription")
                ticket.canceled = true
                json.encodeToJsonElement(ticket)
            }
            "POST permits" -> {
                val image = bytes.take(4).map { it.toInt() and 0xff }
                if (image.take(2) != listOf(0xff, 0xd8) && image != listOf(0x89, 0x50, 0x4e, 0x47)) refuse(415, "Not a JPEG or PNG image")
                buildJsonObject { put("id", nextId++); put("size", bytes.size); put("status", "RECEIVED") }
            }
            else -> refuse(404, "No such call")
        }
    }

    private fun status(order: Order) = buildJsonObject { put("orderId", order.id); put("status", order.status); put("price", order.price) }

    /** A credit ticket of a paid order with rides left. */
    private fun credit(own: List<Order>, ticketId: Long?) =
        own.filter { it.status == "PAID" }.flatMap { it.tickets }.firstOrNull { it.id == ticketId && it.allowedQuota > 0 }
            ?: refuse(409, "No credit left on this ticket")

    /** A new ticket for the cart item, or null when the item takes a ride from a credit ticket. */
    private fun ticketOf(item: JsonObject, own: List<Order>): Ticket? {
        val values = item["values"]!!.jsonObject
        val from = values.str("validFrom")?.let(Instant::parse) ?: now()
        item.str("creditTicketId")?.let { creditId ->
            val credit = credit(own, creditId.toLong())
            credit.allowedQuota--
            credit.usedQuota++
            credit.details += Detail(nextId++, from.toString(), from.plus(2, ChronoUnit.HOURS).toString(), 0.0, 1)
            return null
        }
        val product = product(item.str("key"))
        val id = nextId++
        val to = from.plus(product.num("validHours").toLong(), ChronoUnit.HOURS).toString()
        val quota = product["quota"]!!.jsonPrimitive.int
        val details = if (quota >= 0) mutableListOf() else mutableListOf(
            Detail(nextId++, from.toString(), to, item.num("price"), originName = values.str("origin"),
                holder = values.str("holder"), dateOfBirth = values.str("dateOfBirth"))
        )
        return Ticket(id, product.str("key")!!, item.str("name")!!, product.str("key")!!, product.str("tariff"), product.str("priceLevel"),
            product.str("ticketClass"), product.str("ticketType"), item.num("price"), quota, 0, from.toString(), to,
            if (product.str("ticketType") == "subscription") "AB-$id" else "", details)
    }

    private fun Cart.toJson(): JsonObject {
        val sum = round(items.sumOf { it.num("price") })
        val discount = round(sum * (voucher?.let { data["vouchers"]!!.jsonObject.num(it) } ?: 0.0) / 100)
        return buildJsonObject {
            put("items", JsonArray(items))
            put("voucher", voucher)
            put("discount", discount)
            put("total", round(sum - discount))
        }
    }

    /** A one-page PDF with one line of text per entry. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, line ->
            "BT /F1 12 Tf 50 ${790 - 18 * i} Td (${line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        }.joinToString("\n")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, obj -> out.length.also { out.append("${i + 1} 0 obj\n$obj\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
