// Stand-in for the DIP platform's FutureOrResultResponse: the answer of a call that either has its result now or
// hands back the id of a job that will produce it. Its JSON adapter writes the result with its runtime type.
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

public class FutureOrResultResponse<T> {
    public boolean hasResult;
    public T result;
    public String jobId;

    public static void registerJsonAdapter() {
        JSON.registerAdapter(FutureOrResultResponse.class, (JsonSerializer<FutureOrResultResponse<?>>) (src, type, ctx) -> {
            JsonObject o = new JsonObject();
            o.addProperty("hasResult", src.hasResult);
            if (src.hasResult) {
                JsonElement result = src.result == null ? null : ctx.serialize(src.result, src.result.getClass());
                o.add("result", result);
            } else {
                o.addProperty("jobId", src.jobId);
            }
            return o;
        });
    }
}
