/*
 * When notified, drains every queued location from AppConstant.myQueue and posts the whole batch
 * as one JSON list to a URL ending in this observer's name.
 */
package com.zenlanor.cyoubike.biz;

import com.zenlanor.cyoubike.data.model.LocationModel;
import com.zenlanor.cyoubike.utils.AppConstant;
import com.zenlanor.cyoubike.utils.GsonUtils;
import com.zenlanor.cyoubike.utils.OkHttpCallback;
import com.zenlanor.cyoubike.utils.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 把队列中的位置上报到服务器
 */
public class ReportObserver implements Observer {
    private final String name;

    public ReportObserver(String name) {
        this.name = name;
    }

    @Override
    public void update(Observable observable, Object data) {
        List<LocationModel> models = new ArrayList<>();
        LocationModel model;
        // Polling until null also picks up locations queued during the drain. Once taken, they are
        // not put back whatever the post outcome.
        while ((model = AppConstant.myQueue.poll()) != null) {
            models.add(model);
        }
        // An empty queue sends no request.
        if (models.isEmpty()) {
            return;
        }
        String url = "https://api.example/app/v1/personnel/" + name;
        OkHttpUtils.getInstance().post(url, GsonUtils.objToStr(models), new OkHttpCallback());
    }
}
