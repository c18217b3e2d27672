/*
 * Serializes SDK results into string events for the Dart side and parses stops and check-in data
 * back. Each event is a JSON object with a type field plus named payload fields. All payloads go
 * through the SDK's own json instance, the same one convertJsonToStop and convertJsonToCheckInData
 * decode with. That lets Dart return a stop or check-in data in the form it received it.
 */
package net.belteria.cibo_plugin

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.cibo.Error
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.OrderWindow
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.json

/**
 * Events for Dart are `{"type": ..., ...}` objects; the SDK types keep their own serial form, so
 * Dart can send a stop or check-in data back as it got it.
 */
object JsonConverterHelper {
    /**
     * The type goes in first and the fields are added after it, so a field also named "type" would
     * replace it. With no fields, event("NOTIFICATION_CLICKED") gives
     * {"type":"NOTIFICATION_CLICKED"}.
     */
    private fun event(type: String, vararg fields: Pair<String, JsonElement>): String =
        JsonObject(mapOf("type" to JsonPrimitive(type)) + fields).toString()

    /**
     * Uses the SDK's json rather than ciCoJson, so property names are not upper-cased the way the
     * server's are.
     */
    private fun <T> element(serializer: KSerializer<T>, value: T): JsonElement =
        json.encodeToJsonElement(serializer, value)

    private fun myTickets(tickets: List<MyTicket>) = element(ListSerializer(MyTicket.serializer()), tickets)

    /**
     * data is added as a string value, so any JSON text in it arrives escaped inside a string
     * rather than as a nested object.
     */
    fun addTypeToJson(type: String, data: String): String = event(type, "data" to JsonPrimitive(data))

    fun convertErrorToJson(type: String, error: Error): String = event(type, "error" to element(Error.serializer(), error))

    fun convertDidCheckInParametersToJson(checkInData: CheckInData, ticket: Ticket): String = event(
        "DID_CHECK_IN",
        "checkInData" to element(CheckInData.serializer(), checkInData),
        "ticket" to element(Ticket.serializer(), ticket)
    )

    fun convertDidCheckOutParametersToJson(checkInData: CheckInData, checkOutData: CheckOutData): String = event(
        "DID_CHECK_OUT",
        "checkInData" to element(CheckInData.serializer(), checkInData),
        "checkOutData" to element(CheckOutData.serializer(), checkOutData)
    )

    fun convertDisplayNotificationToJson(notification: Notification): String =
        event("DISPLAY_NOTIFICATION", "notification" to element(Notification.serializer(), notification))

    fun getNotificationClickedJson(): String = event("NOTIFICATION_CLICKED")

    fun stopListToJson(stops: List<Stop>): String =
        event("NEARBY_STOPS", "stops" to element(ListSerializer(Stop.serializer()), stops))

    fun convertOrderWindowListToJson(orderWindows: List<OrderWindow>): String =
        event("ORDER_WINDOWS", "orderWindows" to element(ListSerializer(OrderWindow.serializer()), orderWindows))

    /**
     * orderWindowId is sent as a JSON number alongside the ticket list.
     */
    fun convertMyTicketOrderWindowIdToJson(tickets: List<MyTicket>, orderWindowId: Long): String = event(
        "MY_TICKETS_BY_ORDER_WINDOW",
        "orderWindowId" to JsonPrimitive(orderWindowId),
        "myTickets" to myTickets(tickets)
    )

    fun convertMyTicketTimespanToJson(tickets: List<MyTicket>): String =
        event("MY_TICKETS_BY_TIMESPAN", "myTickets" to myTickets(tickets))

    fun convertMyTicketDetailsToJson(ticket: MyTicket): String =
        event("TICKET_DETAILS", "myTicket" to element(MyTicket.serializer(), ticket))

    fun convertMyCiBoTicketDetailsToJson(details: CiBoTicketDetails): String =
        event("CIBO_TICKET_DETAILS", "ticketDetails" to element(CiBoTicketDetails.serializer(), details))

    /**
     * Returned without the type wrapper that the converters above add.
     */
    fun convertCurrentCheckInDataToJson(checkInData: CheckInData): String = checkInData.toJson()

    fun convertCurrentTicketToJson(ticket: Ticket): String = ticket.toJson()

    fun convertJsonToStop(str: String): Stop = json.decodeFromString(Stop.serializer(), str)

    /**
     * Malformed text throws from decodeFromString, and the exception reaches the caller.
     */
    fun convertJsonToCheckInData(str: String): CheckInData = json.decodeFromString(CheckInData.serializer(), str)
}
