/*
 * Holds a line segment between two LatLng points plus an int color. The setters return the same
 * object, so calls chain, as in new AvailabilityEdge().setStart(a).setEnd(b).setColor(c).
 */
package toshiba.parkus;

import com.google.android.gms.maps.model.LatLng;

class AvailabilityEdge {
    private LatLng start;
    private LatLng end;
    private int color;

    @Override
    public String toString() {
        // Calls toString on both points, so start and end must be set first; the no-argument
        // constructor leaves them null.
        return "AvailabilityEdge{" +
                "start=" + start.toString() +
                ", end=" + end.toString() +
                ", color=" + color +
                '}';
    }

    AvailabilityEdge() {
    }

    AvailabilityEdge(LatLng start, LatLng end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public LatLng getEnd() {
        return end;
    }

    public AvailabilityEdge setEnd(LatLng end) {
        this.end = end;
        return this;
    }

    LatLng getStart() {
        return start;
    }

    public AvailabilityEdge setStart(LatLng start) {
        this.start = start;
        return this;
    }

    public int getColor() {
        return color;
    }

    public AvailabilityEdge setColor(int color) {
        this.color = color;
        return this;
    }
}
