/*
 * Column text of a record's declared receivers.
 */
package com.vivo.adloadsdk.manager.entity;

import com.vivo.adloadsdk.loader.PluginReceiverInfo;

import java.util.List;

public class ReceiverInfoConverter extends ParcelConverter<List<PluginReceiverInfo>> {
}
