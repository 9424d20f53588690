/*
 * Turns one pushed device reading into the JSON shape a downstream service expects and posts it to
 * the configured URL. handleData builds one device entry whose factor list holds one item per
 * non-blank reading, then hands the object to sendData. sendData posts through a shared
 * RestTemplate that init builds after Spring has injected the URL. A non-zero result code ends in
 * an IllegalStateException that reaches the caller.
 */
package com.valdanix.yxsyhttp.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.common.util.StringUtils;
import com.valdanix.dto.Result;
import com.valdanix.yxsyhttp.dto.AllData;
import com.valdanix.yxsyhttp.dto.FieldData;

import javax.annotation.PostConstruct;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SendDeviceDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendDeviceDataService.class);

    /**
     * Target of every post, read from the yxsy.sdsUrl property.
     */
    @Value("${yxsy.sdsUrl}")
    private String sdsUrl;


    /**
     * Set only by init; handleData and sendData rely on Spring having run init first, since this
     * field is null until then.
     */
    private RestTemplate restTemplate;
    /**
     * Connection, pool lease and socket read each wait at most 30 seconds, so a stalled downstream
     * call blocks the request thread for up to that long.
     */
    @PostConstruct
    public void init() {
        // 请求配置初始化
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(30 * 1000)
                .setConnectionRequestTimeout(30 * 1000)
                .setSocketTimeout(30 * 1000)
                .build();
        CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .build();
        restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(client));
    }


    /**
     * Example: deviceId 12 with only dust "35" gives params [{deviceCode "YXYCZ12",
     * deviceFactorDataList [{deviceId "YXYCZ12", deviceType "YXYCZ", deviceFactorCode "DUST",
     * deviceFactorValue "35", acquisitionDatetime now}]}].
     */
    public void handleData(AllData allData){
        // A missing body or missing field data returns without sending anything.
        if (allData == null || allData.getFieldData() == null) {
            return;
        }

        FieldData fieldData  = allData.getFieldData();

        JSONObject jsonObject = new JSONObject();

        JSONArray params = new JSONArray();

        //devices
        JSONObject device = new JSONObject();

        // String concatenation turns a null device id into the text "null", giving "YXYCZnull".
        device.put("deviceCode", "YXYCZ"+allData.getDeviceId());


        //deviceFactorDataList
        JSONArray deviceFactorDataList = new JSONArray();
        // Each block below adds one entry when its reading is not blank, in a fixed order: DUST,
        // NOISE, T, RH, SPEED, WINDIR, PM2.5, PM10. Blank readings are left out.
        if (!StringUtils.isBlank(fieldData.getDust())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","DUST");
            deviceFactorData.put("deviceFactorValue",fieldData.getDust());
            // The timestamp is this server's clock in epoch milliseconds at build time. Each entry
            // reads it separately, so entries in one payload can differ by a millisecond.
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getNoise())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","NOISE");
            deviceFactorData.put("deviceFactorValue",fieldData.getNoise());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getT())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","T");
            deviceFactorData.put("deviceFactorValue",fieldData.getT());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getRh())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","RH");
            deviceFactorData.put("deviceFactorValue",fieldData.getRh());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getSpeed())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","SPEED");
            deviceFactorData.put("deviceFactorValue",fieldData.getSpeed());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getWindir())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","WINDIR");
            deviceFactorData.put("deviceFactorValue",fieldData.getWindir());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getPm2_5())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            // The factor code uses a dot, unlike the getter name.
            deviceFactorData.put("deviceFactorCode","PM2.5");
            deviceFactorData.put("deviceFactorValue",fieldData.getPm2_5());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }

        if (!StringUtils.isBlank(fieldData.getPm10())){

            JSONObject deviceFactorData = new JSONObject();
            deviceFactorData.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorData.put("deviceType","YXYCZ");
            deviceFactorData.put("deviceFactorCode","PM10");
            deviceFactorData.put("deviceFactorValue",fieldData.getPm10());
            deviceFactorData.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorData);

        }



        // When every reading is blank this list is empty, and the device is still sent with no
        // factors.
        device.put("deviceFactorDataList",deviceFactorDataList);

        params.add(device);
        jsonObject.put("params", params);

        LOGGER.info("jsonObject oneData {}",jsonObject.toJSONString());

        // Exceptions from sending are not caught here and reach the controller.
        sendData(jsonObject);
    }





    /**
     * Errors raised by the HTTP call itself, at the post below, are outside the try and propagate
     * as thrown by RestTemplate. Only the result check is wrapped.
     */
    public void sendData(JSONObject jsonObject) {
        LOGGER.info("send data url {}", sdsUrl);
        Result result = post(sdsUrl, jsonObject);
        try {
            // A null result, which postForObject returns for an empty response body, fails here
            // with a NullPointerException. The catch then rewraps it as IllegalStateException with
            // a null message.
            if (result.getRc() != 0) {
                LOGGER.error("send data error {}", result.getErr());
                // This is caught just below, so a bad result code is logged twice and leaves as
                // IllegalStateException carrying the downstream error text.
                throw new Exception(result.getErr());
            }
        } catch (Exception e) {
            LOGGER.error(e.toString());
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The data is serialized as JSON with these headers. The response body is read into Result,
     * which sendData checks.
     */
    private <T> Result post(String url, T data) {
        HttpHeaders headers = new HttpHeaders();

        headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
        headers.add(HttpHeaders.ACCEPT_ENCODING, "gzip");
        headers.add(HttpHeaders.CONTENT_ENCODING, "UTF-8");
        headers.add(HttpHeaders.CONTENT_TYPE, "application/json; charset=UTF-8");
        HttpEntity<T> formEntity = new HttpEntity<T>(data, headers);
        // With the default error handler a non-2xx status throws before any Result is returned.
        return restTemplate.postForObject(url, formEntity, Result.class);
    }
}
