/*
 * Carries one device's readings as strings, one field per measured quantity, with Lombok-generated
 * accessors.
 */
package com.valdanix.yxsyhttp.dto;

import lombok.Data;

@Data
public class FieldData {

    private String dust;

    private String noise;

    private String t;

    private String rh;

    private String speed;

    private String windir;

    private String pm2_5;

    private String pm10;
}
