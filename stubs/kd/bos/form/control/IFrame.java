// Stand-in for the host platform's iframe control: a message posted to the page it holds (printed).
package kd.bos.form.control;

import com.alibaba.fastjson2.JSON;

import kd.bos.entity.IFrameMessage;
import standin.Host;

public class IFrame extends Control {
    public void postMessage(IFrameMessage message) {
        Host.get().print("[action] postMessage " + getKey() + " " + JSON.toJSONString(message));
    }
}
