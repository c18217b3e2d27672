package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration

/**
 * Makes the configuration for the organization and client pairs it supports.
 */
interface IFactory {

    class Options

    fun isSupporting(organization: String, client: String, url: String): Boolean

    fun create(organization: String, client: String, url: String, options: Options): Configuration
}
