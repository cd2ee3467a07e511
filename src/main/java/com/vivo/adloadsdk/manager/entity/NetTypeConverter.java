/*
 * Column text of a record's allowed network types.
 */
package com.vivo.adloadsdk.manager.entity;

import java.util.List;

public class NetTypeConverter extends ParcelConverter<List<Integer>> {
}
