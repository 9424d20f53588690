/*
 * Starts the Spring Boot application, which picks up the device data controller and forwarding
 * service.
 */
package com.valdanix.yxsyhttp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class YxsyHttpApplication {

    public static void main(String[] args) {
        SpringApplication.run(YxsyHttpApplication.class, args);
    }

}
