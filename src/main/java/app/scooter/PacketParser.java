/*
 * Decodes a scooter's status and reply packets into speed, distance, voltage, battery and flag
 * fields. The decoding depends on the model type given at construction and on the packet length.
 * parsePacket overwrites the shared fields that the getters then read. rawToSpeed and
 * rawToDistance read imperial and wheelFactor, so each branch sets the flag bits before
 * converting. A one-second interval started in the constructor counts seconds while moving is
 * true; dispose() stops it and reset() clears the counter and the distance base.
 */
package app.scooter;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import util.HexUtils;

public class PacketParser {
    int batteryPercent;
    float maxSpeed,speed,voltage,distance;
    Disposable subscription;
    public boolean cruiseOn,locked,imperial,zeroStart;
    float ticks = 0;
    public int mode=0, gear;
    int wheelFactor;
    private final int type;
    int state,rpm,rawDistance,rawVoltage,baseDistance;
    boolean moving=false;

    public PacketParser(int type) {
        cruiseOn = true;
        imperial = false;
        mode = 0;
        this.type = type;
        // Types -1, 0 and 3 use 8168 and types 1 and 2 use 8800; any other type leaves wheelFactor
        // at 0.
        if(type != -1 && type != 0) {
            if (type == 1 || type == 2) {
                wheelFactor = 8800;
            } else if (type == 3) {
                wheelFactor = 8168;
            }
        }else wheelFactor = 8168;

        // Emits once per second on the computation scheduler and delivers each tick on the main
        // thread, until dispose() is called.
        subscription = Observable.interval(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onTick(tick));
    }

    private void onTick(Long tick) {
        // Counts only while the last status packet set moving.
        if(moving) ticks ++;
    }

    /**
     * Binary search over ascending values for the segment holding index: it returns i with
     * values[i] <= index < values[i+1], or the exact match. It needs imax > imin, and each call
     * halves the range until the range spans one step.
     */
    int findIndex(double []values, int index, int imin, int imax){
        if (imax-imin == 1){ // If range is of size 1, return its start
            return imin;
        }
        int imid = (imin+imax)/2; // Set the pivot
        if (values[imid] > index){ // If item in the middle of the range is greater than key
            return findIndex(values, index, imin, imid); // Recursive call on first half of the range
        }
        else if (values[imid] < index){// If item in the middle of the range is less than key
            return findIndex(values, index, imid, imax); // Recursive call on second half of the range
        }
        else{
            return imid; // We have a match
        }
    }

    public void parsePacket(byte[] data) {
        // Short packets are padded to 20 bytes
        byte[] b = null;
        if (data.length != 20) {
            b = new byte[20];
            System.arraycopy(data, 0, b, 0, data.length);
        } else {
            b = data;
        }
        // Status packets of types 2 and 3 whose last byte is 0. Here a set bit 1 in the flag byte
        // means zeroStart is off, the opposite of the fallback branch below, and voltage is
        // raw/100, so 3650 gives 36.5.
        if ((data.length == 20 && data[19] == 0 && (type == 3 || type == 2)) ) {
            int flags = HexUtils.toUnsigned(b[14]);
            // Type 3 keeps whatever cruiseOn it already has.
            if (type != 3)
                cruiseOn = (flags & (1 << 2)) > 0;
            zeroStart = (flags & (1 << 1)) <= 0;
            locked = (flags & (1 << 4)) > 0;
            // Set before the conversions below, so speed and distance use the unit this packet
            // reports.
            imperial = (flags & (1 << 0)) > 0;
            state = HexUtils.toUnsigned(b[4]);
            gear = HexUtils.toUnsigned(b[5]);
            rpm = HexUtils.toInt(new byte[]{b[6], b[7]});

            //Main data
            Log.d("rpm", "rpm: "+rpm);
            rawVoltage = HexUtils.toInt(new byte[]{b[8], b[9]});
            voltage = (float)rawVoltage/ 100.0f;
            Log.d("voltageBit", "voltageBit: "+rawVoltage);
            rawDistance = HexUtils.toInt(new byte[]{b[10], b[11], b[12], b[13]});
            speed = rawToSpeed(rpm);
            maxSpeed = rawToSpeed(HexUtils.toInt(new byte[]{data[2], data[3]}));

            // At raw 0 rawToSpeed returns 0.3, so this brings it back to about 0, and the clamp
            // keeps it non-negative.
            if(speed<3) {
                speed = (float)(speed - 0.3);
            }
            if(speed<0) speed = 0;
            if(gear == 3 && maxSpeed > 60)
                maxSpeed=60;
            // moving is judged after the offset, so the tick counter runs only above 3 in the
            // current unit.
            moving = speed > 3;

            // Byte 18 is read because byte 19 is the 0 marker that selected this branch.
            batteryPercent = HexUtils.toUnsigned(b[18]);

            distance = rawToDistance(rawDistance);
            // Keeps the first nonzero raw odometer value since construction or reset(); a raw 0
            // leaves it open for the next packet.
            if (baseDistance == 0) baseDistance = rawDistance;
        } else if ((data.length != 20 && data[data.length-1] == 1) && (type == 3 || type == 2)) {
            // Ignored for these models
        } else if (data.length == 20 && type==-1) {
            // Type -1 status: here moving is decided before the 0.3 offset, and the offset also
            // applies at exactly 3, so a computed 3.0 is not moving and drops to 2.7.
            state = HexUtils.toUnsigned(data[4]);
            rpm = HexUtils.toInt(new byte[]{data[6], data[7]});
            Log.d("rotatingSpeed",""+rpm);
            Log.d("voltageBit",""+HexUtils.toInt(new byte[]{data[8], data[9]}));
            rawVoltage = HexUtils.toInt(new byte[]{data[8], data[9]});
            rawDistance = HexUtils.toInt(new byte[]{data[10], data[11], data[12], data[13]});

            speed = rawToSpeed(rpm);
            // Rounded to a whole number, unlike in the other branches.
            maxSpeed = Math.round(rawToSpeed(HexUtils.toInt(new byte[]{data[2], data[3]})));

            moving = speed > 3;

            if(speed<=3) {
                speed = (float) (speed - 0.3);
            }
            if(speed<0) speed = 0;

            // The battery is re-estimated from the voltage curve only when state is not 5 and
            // speed is under 3; otherwise the previous value stays.
            if(state != 5 && speed < 3) batteryPercent = (int) voltageToPercent(rawVoltage);

            voltage = rawToVoltage(rawVoltage);

            distance = rawToDistance(rawDistance);

            if (baseDistance == 0) baseDistance = rawDistance;

            // The lock flag comes from bit 6 of the state byte rather than from a flag byte.
            locked = (state & (1 << 6)) > 0;
        }  else if((data.length != 20) && type==-1){
            // Short type -1 packets are replies: when byte 0 is 241, byte 1 picks which setting
            // byte 3 updates (17 mode, 6 zeroStart, 19 cruiseOn). zeroStart is true unless byte 3
            // is 1.
            if(HexUtils.toUnsigned(data[0]) == 241 && HexUtils.toUnsigned(data[1]) == 17) {
                mode = HexUtils.toUnsigned(data[3]);
                Log.d("ControlPresenter", "Mode change to " + mode);
            }
            if (HexUtils.toUnsigned(data[0]) == 241 && HexUtils.toUnsigned(data[1]) == 6){
                zeroStart = HexUtils.toUnsigned(data[3]) != 1;
                Log.d("ControlPresenter", "zero start change to " + HexUtils.toUnsigned(data[3]));
            }
            if (HexUtils.toUnsigned(data[0]) == 241 && HexUtils.toUnsigned(data[1]) == 19){
                Log.d("ControlPresenter", "cruise change to " + HexUtils.toUnsigned(data[3]));
                cruiseOn = HexUtils.toUnsigned(data[3]) == 1;
            }
        } else if(data.length == 20){

            // Fallback for 20-byte status packets from types 0 and 1, and from types 2 and 3 when
            // byte 19 is not 0. Here a set bit 1 means zeroStart is on.
            int flags = HexUtils.toUnsigned(b[14]);
            cruiseOn = (flags & (1 << 2)) > 0;
            zeroStart = (flags & (1 << 1)) > 0;
            locked = (flags & (1 << 4)) > 0;
            imperial = (flags & (1 << 0)) > 0;
            state = HexUtils.toUnsigned(b[4]);
            gear = HexUtils.toUnsigned(b[5]);
            rpm = HexUtils.toInt(new byte[]{b[6], b[7]});
            Log.d("rpm",""+rpm);
            rawVoltage = HexUtils.toInt(new byte[]{b[8], b[9]});
            rawDistance = HexUtils.toInt(new byte[]{b[10], b[11], b[12], b[13]});
            speed = rawToSpeed(rpm);
            maxSpeed = rawToSpeed(HexUtils.toInt(new byte[]{data[2], data[3]}));
            if(speed < 3){
                speed = (float)(speed - 0.3);
            }
            if(speed<0) speed = 0;
            // Example: a speed of 40.0 in gear 3 becomes 42.0.
            if(gear == 3){
                // Applied before moving, so the scaled value decides it.
                speed = (float) (speed * 1.05);
                maxSpeed = 60;
            }
            moving = speed > 3;
            // The battery is byte 19 here, one byte later than in the type 2/3 branch.
            batteryPercent = HexUtils.toUnsigned(b[19]);
            distance = rawToDistance(rawDistance);
            if (baseDistance == 0) baseDistance = rawDistance;
        }


    }


    /**
     * Example: raw 10000 with wheelFactor 8168 gives 10000*8168/10000/1000 = 8.168; when imperial
     * it is multiplied by 0.6214 to give about 5.076.
     */
    public float rawToDistance(int rawDistance) {
        if(imperial)
            return (((float)rawDistance * wheelFactor / 10000) /1000f)*6214f/10000;
        else
            return (((float)rawDistance * wheelFactor / 10000) /1000f);
    }

    /**
     * The integer arithmetic runs before the division by 1000f. Raw 100 with wheelFactor 8168
     * gives 100*8168*60/10000 = 4900 (fraction dropped), plus 300 is 5200, so 5.2. Raw 0 yields
     * the 0.3 that parsePacket subtracts.
     */
    public float rawToSpeed(int rawSpeed) {
        if(imperial)
            return (((rawSpeed * wheelFactor * 60) / 10000) + 300)/1000f*6214f/10000;
        else
            return (((rawSpeed * wheelFactor * 60) / 10000) + 300)/1000f;
    }

    /**
     * Linear interpolation between 11 raw-voltage points set 10 percent apart. Raw 700 lies
     * between 691 and 709 at index 6, so the result is 60 + (9/18)*10 = 65. Values at or above 772
     * give 100, and values at or below 582 give 0.
     */
    float voltageToPercent(int raw){
        double potential[] = {582, 640, 657, 666, 672, 678, 691, 709, 726, 748, 772};
        if(raw>=potential[10]){
            return 100f;
        }
        if(raw<=potential[0]){
            return 0f;
        }
        double percent = findIndex(potential,raw,0,10)* 10 + ((raw-potential[findIndex(potential,raw,0,10)] ) / (potential[findIndex(potential,raw,0,10)+1]- potential[findIndex(potential,raw,0,10)])) * 10;
        long g = Math.round(percent);
        Log.d("percent",""+g);
        return g;
    }

    /**
     * Linear map, so raw 700 gives 0.2164 + 37.45 = 37.6664.
     */
    private float rawToVoltage(int rawVoltage) {
            return 0.2164f+(rawVoltage*0.0535f);
    }


    /**
     * Stops the one-second interval, after which ticks no longer advance.
     */
    public void dispose() {
        subscription.dispose();
    }

    /**
     * Clears the moving-time counter and the distance base, so the next status packet with a
     * nonzero odometer sets a new base.
     */
    public void reset() {
        ticks = 0;
        moving = false;
        baseDistance = 0;
    }

    public int getBatteryPercent(){
        return batteryPercent;

    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Whole seconds spent moving, truncated from the float counter.
     */
    public long getTicks() {
        return (long) ticks;
    }

    public float getSpeed() {
        return speed;
    }

    public int getType() {
        return type;
    }

    public float getVoltage() {
        return voltage;
    }

}
