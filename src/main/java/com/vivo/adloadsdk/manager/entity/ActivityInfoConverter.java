/*
 * Column text of a record's declared activities.
 */
package com.vivo.adloadsdk.manager.entity;

import com.vivo.adloadsdk.loader.PluginActivityInfo;

import java.util.List;

public class ActivityInfoConverter extends ParcelConverter<List<PluginActivityInfo>> {
}
