/*
 * Holds a numeric result code and error text; Lombok generates accessors, equality and toString.
 */
package com.valdanix.dto;

import lombok.Data;

@Data
public class Result {

    private int rc;

    private String err;
}
