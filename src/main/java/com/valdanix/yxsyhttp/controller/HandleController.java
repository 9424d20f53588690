/*
 * Receives device readings pushed as a JSON body and passes them, unchanged, to
 * SendDeviceDataService for reshaping and forwarding.
 */
package com.valdanix.yxsyhttp.controller;

import com.valdanix.yxsyhttp.dto.AllData;
import com.valdanix.yxsyhttp.service.SendDeviceDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/dts/acs/push/")
public class HandleController {

    @Autowired
    SendDeviceDataService sendDeviceDataService;


    /**
     * No HTTP method is set, so any method is accepted; an empty body arrives as null and is left
     * to the service to skip.
     */
    @RequestMapping(value = "/sheyue")
    public void getAllData(@RequestBody(required = false) AllData allData){
        sendDeviceDataService.handleData(allData);
    }
}
