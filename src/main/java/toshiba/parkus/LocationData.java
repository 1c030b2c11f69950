/*
 * Holds one GPS location record as a set of string values and turns it into a JSON object for
 * upload. Instances are built only through the nested LocationDataBuilder: each setter fills one
 * value, and build copies them all into a new object whose fields cannot change afterwards.
 * Package code reads the values through getters, and getJSONObject chooses which of them are sent.
 */
package toshiba.parkus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java representation of GPS Location data
 */
class LocationData {

    /**
     * Every field is a string exactly as the builder supplied it, or null when its setter was
     * never called; nothing here parses or checks the values.
     */
    private final String userId;
    private final String uniqueId;
    private final String accuracy;
    private final String altitude;
    private final String bearing;
    private final String distanceToDestination;
    private final String latitude;
    private final String longitude;
    private final String speed;
    private final String time;
    private final String userDestination;
    private final String isExported;
    private final String tripId;


    /**
     * Private, so instances come only from LocationDataBuilder.build. The values are copied once,
     * so later setter calls on the same builder do not change an object that is already built.
     */
    private LocationData(LocationDataBuilder builder) {
        this.userId = builder.userId;
        this.uniqueId = builder.uniqueId;
        this.accuracy = builder.accuracy;
        this.altitude = builder.altitude;
        this.bearing = builder.bearing;
        this.distanceToDestination = builder.distanceToDestination;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.speed = builder.speed;
        this.time = builder.time;
        this.userDestination = builder.userDestination;
        this.isExported = builder.isExported;
        this.tripId = builder.tripId;
    }

    String getUserId() {
        return userId;
    }

    /**
     * Private because only getJSONObject reads it.
     */
    private String getUniqueId() {
        return uniqueId;
    }

    String getAccuracy() {
        return accuracy;
    }

    String getAltitude() {
        return altitude;
    }

    String getBearing() {
        return bearing;
    }

    String getDistanceToDestination() {
        return distanceToDestination;
    }

    String getLongitude() {
        return longitude;
    }

    String getLatitude() {
        return latitude;
    }

    String getSpeed() {
        return speed;
    }

    String getTime() {
        return time;
    }

    String getUserDestination() {
        return userDestination;
    }

    String getIsExported() {
        return isExported;
    }

    String getTripId() {
        return tripId;
    }

    /**
     * Puts a java representation of Location data into a JSONObject for transmission.
     *
     * @return
     * @throws JSONException
     */
    JSONObject getJSONObject() throws JSONException {
        // Only nine of the thirteen fields are written: userId, distanceToDestination,
        // userDestination and isExported stay out of the payload. A null field is left out as a
        // key, because org.json removes the mapping when put is given null.
        JSONObject obj = new JSONObject();
        obj.put("uniqueId", this.getUniqueId());
        obj.put("accuracy", this.getAccuracy());
        obj.put("altitude", this.getAltitude());
        obj.put("bearing", this.getBearing());
        obj.put("longitude", this.getLongitude());
        obj.put("latitude", this.getLatitude());
        obj.put("speed", this.getSpeed());
        obj.put("time", this.getTime());
        obj.put("tripId", this.getTripId());
        return obj;
    }

    /**
     * Each setter stores its argument and returns the same builder so calls can be chained, for
     * example new LocationDataBuilder().uniqueId(u).latitude(lat).build(). Setting a field twice
     * keeps the last value.
     */
    static class LocationDataBuilder {
        private String uniqueId;
        private String userId;
        private String accuracy;
        private String altitude;
        private String bearing;
        private String distanceToDestination;
        private String latitude;
        private String longitude;
        private String speed;
        private String time;
        private String userDestination;
        private String isExported;
        private String tripId;

        LocationDataBuilder uniqueId(final String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        LocationDataBuilder userDestination(final String userDestination) {
            this.userDestination = userDestination;
            return this;
        }

        LocationDataBuilder time(final String time) {
            this.time = time;
            return this;
        }

        LocationDataBuilder speed(final String speed) {
            this.speed = speed;
            return this;
        }

        LocationDataBuilder longitude(final String longitude) {
            this.longitude = longitude;
            return this;
        }

        LocationDataBuilder latitude(final String latitude) {
            this.latitude = latitude;
            return this;
        }

        LocationDataBuilder distanceToDestination(final String distanceToDestination) {
            this.distanceToDestination = distanceToDestination;
            return this;
        }

        LocationDataBuilder bearing(final String bearing) {
            this.bearing = bearing;
            return this;
        }

        LocationDataBuilder altitude(final String altitude) {
            this.altitude = altitude;
            return this;
        }

        LocationDataBuilder userId(final String userId) {
            this.userId = userId;
            return this;
        }

        LocationDataBuilder accuracy(final String accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        LocationDataBuilder isExported(final String isExported) {
            this.isExported = isExported;
            return this;
        }

        LocationDataBuilder tripId(final String tripId) {
            this.tripId = tripId;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new LocationData holding the builder's
         * current values.
         */
        LocationData build() {
            return new LocationData(this);
        }
    }
}
