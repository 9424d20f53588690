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

    @Value("${yxsy.sdsUrl}")
    private String sdsUrl;


    private RestTemplate restTemplate;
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


    public void handleData(AllData allData){
        if (allData == null || allData.getFieldData() == null) {
            return;
        }

        FieldData fieldData  = allData.getFieldData();

        JSONObject jsonObject = new JSONObject();

        JSONArray params = new JSONArray();

        //devices
        JSONObject jsonObjectOne = new JSONObject();

        jsonObjectOne.put("deviceCode", "YXYCZ"+allData.getDeviceId());


        //deviceFactorDataList
        JSONArray deviceFactorDataList = new JSONArray();
        if (!StringUtils.isBlank(fieldData.getDust())){

            JSONObject deviceFactorDataListOne = new JSONObject();
            deviceFactorDataListOne.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataListOne.put("deviceType","YXYCZ");
            deviceFactorDataListOne.put("deviceFactorCode","DUST");
            deviceFactorDataListOne.put("deviceFactorValue",fieldData.getDust());
            deviceFactorDataListOne.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataListOne);

        }

        if (!StringUtils.isBlank(fieldData.getNoise())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","NOISE");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getNoise());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }

        if (!StringUtils.isBlank(fieldData.getT())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","T");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getT());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }

        if (!StringUtils.isBlank(fieldData.getRh())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","RH");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getRh());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }

        if (!StringUtils.isBlank(fieldData.getSpeed())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","SPEED");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getSpeed());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }

        if (!StringUtils.isBlank(fieldData.getWindir())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","WINDIR");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getWindir());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }

        if (!StringUtils.isBlank(fieldData.getPm2_5())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","PM2.5");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getPm2_5());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }

        if (!StringUtils.isBlank(fieldData.getPm10())){

            JSONObject deviceFactorDataList1 = new JSONObject();
            deviceFactorDataList1.put("deviceId", "YXYCZ"+allData.getDeviceId());
            deviceFactorDataList1.put("deviceType","YXYCZ");
            deviceFactorDataList1.put("deviceFactorCode","PM10");
            deviceFactorDataList1.put("deviceFactorValue",fieldData.getPm10());
            deviceFactorDataList1.put("acquisitionDatetime",System.currentTimeMillis());
            deviceFactorDataList.add(deviceFactorDataList1);

        }



        jsonObjectOne.put("deviceFactorDataList",deviceFactorDataList);

        params.add(jsonObjectOne);
        jsonObject.put("params", params);

        LOGGER.info("jsonObject oneData {}",jsonObject.toJSONString());

        sendData(jsonObject);
    }





    public void sendData(JSONObject jsonObject) {
        LOGGER.info("send data url {}", sdsUrl);
        Result result = post(sdsUrl, jsonObject);
        try {
            if (result.getRc() != 0) {
                LOGGER.error("send data error {}", result.getErr());
                throw new Exception(result.getErr());
            }
        } catch (Exception e) {
            LOGGER.error(e.toString());
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private <T> Result post(String url, T data) {
        HttpHeaders headers = new HttpHeaders();

        headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
        headers.add(HttpHeaders.ACCEPT_ENCODING, "gzip");
        headers.add(HttpHeaders.CONTENT_ENCODING, "UTF-8");
        headers.add(HttpHeaders.CONTENT_TYPE, "application/json; charset=UTF-8");
        HttpEntity<T> formEntity = new HttpEntity<T>(data, headers);
        return restTemplate.postForObject(url, formEntity, Result.class);
    }
}
