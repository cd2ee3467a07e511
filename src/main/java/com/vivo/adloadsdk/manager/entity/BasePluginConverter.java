/*
 * Column text of a record's base plugin.
 */
package com.vivo.adloadsdk.manager.entity;

public class BasePluginConverter extends ParcelConverter<BasePlugin> {
}
