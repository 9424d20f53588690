/*
 * Pairs a device identifier with its readings, using Lombok-generated accessors.
 */
package com.valdanix.yxsyhttp.dto;

import lombok.Data;

@Data
public class AllData {

    private String deviceId;

    private FieldData fieldData;
}
