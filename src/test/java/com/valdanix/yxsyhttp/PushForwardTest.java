/*
 * Spring Boot integration tests that post a device push to /dts/acs/push/sheyue through MockMvc
 * and check what SendDeviceDataService sends to the configured platform URL. Before each test the
 * service's RestTemplate is bound to a MockRestServiceServer, so outgoing calls meet scripted
 * expectations and replies instead of a network. One test checks the shape of the forwarded JSON.
 * The other checks that a refusing reply is logged and surfaces as an exception.
 */
package com.valdanix.yxsyhttp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdanix.yxsyhttp.service.SendDeviceDataService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class PushForwardTest {

    /**
     * Six readings are given: rh and speed are absent and pm10 is whitespace only, so five records
     * are expected downstream.
     */
    private static final String PUSH = "{\"deviceId\":\"42\",\"fieldData\":{\"dust\":\"0.08\",\"noise\":\"61.2\","
            + "\"t\":\"18.5\",\"windir\":\"270\",\"pm2_5\":\"33\",\"pm10\":\"  \"}}";

    @Autowired
    MockMvc mockMvc;

    @Autowired
    SendDeviceDataService sendDeviceDataService;

    @Value("${yxsy.sdsUrl}")
    String sdsUrl;

    MockRestServiceServer platform;

    @BeforeEach
    void bindPlatform() {
        // Reads the service's private restTemplate field so the mock binds to the very instance
        // the service calls; building a new mock each time resets expectations per test.
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(sendDeviceDataService, "restTemplate");
        platform = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @Test
    void pushIsForwardedAsOneRecordPerNonBlankReading() throws Exception {
        String list = "$.params[0].deviceFactorDataList";
        // Expects one POST whose deviceId 42 becomes code YXYCZ42, with upper-case factor codes in
        // field order and pm2_5 sent as PM2.5.
        platform.expect(requestTo(sdsUrl))
                .andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.params", hasSize(1)))
                .andExpect(jsonPath("$.params[0].deviceCode").value("YXYCZ42"))
                .andExpect(jsonPath(list, hasSize(5)))
                .andExpect(jsonPath(list + "[*].deviceId").value(everyItem(is("YXYCZ42"))))
                .andExpect(jsonPath(list + "[*].deviceFactorCode").value(contains("DUST", "NOISE", "T", "WINDIR", "PM2.5")))
                .andExpect(jsonPath(list + "[*].deviceFactorValue").value(contains("0.08", "61.2", "18.5", "270", "33")))
                .andRespond(withSuccess("{\"rc\":0}", MediaType.APPLICATION_JSON));

        mockMvc.perform(post("/dts/acs/push/sheyue").contentType(MediaType.APPLICATION_JSON).content(PUSH))
                .andExpect(status().isOk());
        // Fails if the expected POST never reached the platform.
        platform.verify();
    }

    @Test
    void platformRefusalIsLoggedAndFailsThePush(CapturedOutput output) {
        // Only the URL is matched here; the reply carries rc 1 with error text.
        platform.expect(requestTo(sdsUrl))
                .andRespond(withSuccess("{\"rc\":1,\"err\":\"device unknown\"}", MediaType.APPLICATION_JSON));

        // The refusal escapes perform as an exception rather than an error status, with the
        // platform's err text as its root cause message.
        assertThatThrownBy(() -> mockMvc.perform(post("/dts/acs/push/sheyue")
                .contentType(MediaType.APPLICATION_JSON).content(PUSH)))
                .hasRootCauseMessage("device unknown");
        platform.verify();
        // OutputCaptureExtension supplies CapturedOutput, so the logged line can be checked.
        assertThat(output).contains("send data error device unknown");
    }
}
