/*
 * A DynamoDB item of the JoJoIggy table: a numeric id as hash key and a map of string game
 * parameters, mapped through its getters and setters. addParams merges new entries into that map.
 */
package jojo.iggy;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.HashMap;
import java.util.Map;

// DynamoDBの保存データ: IDごとのゲームパラメータ
@DynamoDBTable(tableName = "JoJoIggy")
public class JoJoIggy {
    private long id;
    private Map<String, String> params;

    @DynamoDBHashKey
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    // パラメータを追加(同じキーは上書き)
    public void addParams(Map<String, String> newParams) {
        // params stays null until it is set, so the first merge creates the map; putAll then
        // overwrites any key that is already there.
        if (params == null) params = new HashMap<>();
        params.putAll(newParams);
    }
}
