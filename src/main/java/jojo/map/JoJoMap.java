/*
 * A DynamoDB item of the JoJoMap table: a numeric id as hash key and a map from marker ID to a
 * flag string, mapped through its getters and setters. addMarkers merges new markers into that
 * map.
 */
package jojo.map;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.HashMap;
import java.util.Map;

// DynamoDBの保存データ: IDごとのマーカー (マーカーID -> フラグ)
@DynamoDBTable(tableName = "JoJoMap")
public class JoJoMap {
    private long id;
    private Map<String, String> markers;

    @DynamoDBHashKey
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, String> getMarkers() {
        return markers;
    }

    public void setMarkers(Map<String, String> markers) {
        this.markers = markers;
    }

    // マーカーを追加(同じIDは上書き)
    public void addMarkers(Map<String, String> newMarkers) {
        // markers stays null until it is set, so the first merge creates the map; putAll replaces
        // the flag of a marker ID that is already there.
        if (markers == null) markers = new HashMap<>();
        markers.putAll(newMarkers);
    }
}
