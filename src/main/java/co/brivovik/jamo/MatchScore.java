/*
 * Scores how closely a live motion recording matches a reference recording read from a CSV file.
 * The constructor sizes ten reference arrays by the file's line count and ten live buffers padded
 * by 2 * MAX_LAG. parseSensorFile must then fill the reference arrays, and addSample spreads each
 * accelerometer, gyroscope and gravity event into the live buffers at a slot set by its timestamp.
 * computeScore correlates the ten reference channels with their live counterparts; segmentPointer,
 * maxlagpos and segmentScore carry search state from one call to the next.
 */
package co.brivovik.jamo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MatchScore {
    private String TAG = this.getClass().getSimpleName();

    /**
     * Ten channels per recording: three acceleration axes, three rotation axes, the gravity
     * projection, the part perpendicular to it, and two magnitudes.
     */
    private final int NUM_SIGNAL = 10;
    /**
     * Lags run from -450 to 450 in steps of 10; co in xCorrNsig has 901 slots indexed by lag +
     * MAX_LAG.
     */
    private final int MAX_LAG = 450;
    /**
     * A lag is only scored when its overlapping window holds at least 90 samples.
     */
    private final int MIN_SEQ = 90;
    private final int SEGMENT = 5;   //SEGMENT SIZE IN SECONDS
    private final int OFFSET_SEARCH_THRES = 60;   //seconds of samples before segment scores are kept
    private final float DEVIA_THRESHOLD = 0.25f;   //min std deviation for a segment to count
    /**
     * Set by countLinesNComputeDiff; it fixes both the live slot in addSample and the segment
     * length of SEGMENT * samplesPerSec samples.
     */
    private float samplesPerSec;
    private String mFilename;
    private int bLen;

    /**
     * Offset into the overlap where rescoring resumes; while it is 0, xCorrNsig also reruns the
     * lag search.
     */
    private int segmentPointer;
    private float[] segmentScore;

    /**
     * Slot of the latest live event; computeScore passes it as the live length.
     */
    public int pos;
    public int refPos;  //to save the non-zeroed length

    private float[] ax, ay, az;  //reference accelerometer axes
    private float[] rx, ry,rz;  //reference rotation axes
    private float[] zz;  //reference accelerometer (into gravity)
    private float[] xy;  //reference accelerometer (perpendicular to gravity)
    private float[] za;  //magnitude of reference acceleration
    private float[] ra;  //magnitude of reference rotation

    private float[] sax, say, saz;  //live sample buffers
    private float[] srx, sry, srz;
    private float[] szz;  //(linear) accelerometer (into gravity)
    private float[] sxy;  //(linear) accelerometer (perpendicular to gravity)
    private float[] sza, sra;  //mag of acc, mag of rot

    private float lastx, lasty, lastz;

    /**
     * Persists between calls so that later calls reuse the lag picked by the first search.
     */
    private int maxlagpos;  //position of the max lag, computed in xCorrNsig()

    private float[] tmp, tmp1;
    
    public MatchScore(String filename) {
        mFilename = filename;
        // If reading the file throws, the catch leaves bLen at 0, so the reference arrays stay
        // null and each live buffer gets only 2 * MAX_LAG slots.
        try {
            bLen = countLinesNComputeDiff(filename);
            ax = new float[bLen];
            ay = new float[bLen];
            az = new float[bLen];
            rx = new float[bLen];
            ry = new float[bLen];
            rz = new float[bLen];
            zz = new float[bLen];
            xy = new float[bLen];
            za = new float[bLen];
            ra = new float[bLen];
        } catch (Exception e) { }
    
        segmentPointer = 0;
        segmentScore = new float[NUM_SIGNAL];
        for (int i = 0; i < NUM_SIGNAL; i++) {
            segmentScore[i] = 0;
        }
        
        //live buffers padded by 2 * MAX_LAG
        sax = new float[bLen + (2 * MAX_LAG)];
        say = new float[bLen + (2 * MAX_LAG)];
        saz= new float[bLen + (2 * MAX_LAG)];
        srx = new float[bLen + (2 * MAX_LAG)];
        sry = new float[bLen + (2 * MAX_LAG)];
        srz = new float[bLen + (2 * MAX_LAG)];
        szz= new float[bLen + (2 * MAX_LAG)];
        sxy = new float[bLen + (2 * MAX_LAG)];
        sza = new float[bLen + (2 * MAX_LAG)];
        sra = new float[bLen + (2 * MAX_LAG)];
    }

    /**
     * Clamps to [-2, 2]; for example 2.7 becomes 2.0 and -3.1 becomes -2.0. Reference and live
     * axes both go through it, so they saturate alike.
     */
    private float cappedAcc(float acc) {
        if (acc > 2.0f) acc = 2.0f;
        else if (acc < -2.0f) acc = -2.0f;
        return acc;
    }

    /**
     * Counts '\n' bytes in 1024-byte chunks. An empty file gives 0 and a non-empty file with no
     * newline gives 1; otherwise a last line without a trailing newline is not counted.
     */
    public int countLines(String filename) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean empty = true;
            while ((readChars = is.read(c)) != -1) {
                empty = false;
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            return (count == 0 && !empty) ? 1 : count;
        } finally {
            is.close();
        }
    }
    
    /**
     * The start time is column 12 of the first line whose value there is non-zero, and the end
     * time is column 12 of the last line. For example, 601 lines running from 100.0 to 106.0 give
     * 600 / 6 = 100 samples per second. If every start value is 0, samplesPerSec is left
     * unchanged. An empty file leaves s null, so the final split throws to the caller.
     */
    public int countLinesNComputeDiff(String filename) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(new File(filename)));
        int i = 0;
        String s = null;
        double startTime = 0;
        while (in.ready()) {
            s = in.readLine();
            i++;
            if (startTime == 0) {
                String[] variableArray = s.split(",");
                startTime = Double.parseDouble(variableArray[12]);
            }
        }
        in.close();
        String[] variableArray = s.split(",");
        double endTime = Double.parseDouble(variableArray[12]);
        if (startTime != 0)
            samplesPerSec = (float) ((i - 1) / (endTime - startTime));
        
        return i;
    }

    /**
     * Must run after the constructor and before computeScore. Rows with 11 or fewer fields are
     * skipped without advancing refPos, so refPos can end below bLen and the tail of each
     * reference array stays zero.
     */
    public void parseSensorFile() {
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(mFilename)));
            refPos = 0;
            while (in.ready()) {
                String s = in.readLine();
                String[] variableArray = s.split(",");
                if (variableArray.length > 10) {
                    ax[refPos] = cappedAcc(Float.parseFloat (variableArray[3]) + Float.parseFloat (variableArray[6]));  //x + x_linear
                    ay[refPos] = cappedAcc(Float.parseFloat (variableArray[4]) + Float.parseFloat (variableArray[7]));  //y + y_linear
                    az[refPos] = cappedAcc(Float.parseFloat (variableArray[5]) + Float.parseFloat (variableArray[8]));  //z + z_linear
                    rx[refPos] = Float.parseFloat (variableArray[9]);
                    ry[refPos] = Float.parseFloat (variableArray[10]);
                    rz[refPos] = Float.parseFloat (variableArray[11]);
                    // zz is the dot product of the capped sums with raw columns 3 to 5, and xy is
                    // the remaining length by Pythagoras; abs keeps rounding from giving sqrt a
                    // negative. With sums (0,0,1) and columns (0,0,1), zz is 1 and xy is 0.
                    zz[refPos] = (ax[refPos] * Float.parseFloat (variableArray[3]) + ay[refPos] * Float.parseFloat (variableArray[4]) + az[refPos] * Float.parseFloat (variableArray[5]));
                    xy[refPos] = (float) Math.sqrt(Math.abs(ax[refPos] * ax[refPos] + ay[refPos] * ay[refPos] + az[refPos] * az[refPos] - zz[refPos] * zz[refPos]));  //X*X+Y*Y+Z*Z-ZZ*ZZ

                    za[refPos] = (float)Math.sqrt(ax[refPos] * ax[refPos] + ay[refPos] * ay[refPos] + az[refPos] * az[refPos]);
                    ra[refPos] = (float)Math.sqrt(rx[refPos] * rx[refPos] + ry[refPos] * ry[refPos] + rz[refPos] * rz[refPos]);
                    refPos++;
                }
            }
            in.close();
        } catch (Exception e) { }
    }
    
    /**
     * Population standard deviation over [starty, endy); an empty or reversed range gives 0.
     * Values 1 and 3 give mean 2 and sqrt((1 + 1) / 2) = 1.
     */
    private float stdDevia(float[] y, int starty, int endy) {
        float mean, sqrsum;
        
        if (endy <= starty)
            return 0;
        
        mean = 0;
        for (int i = starty; i < endy; i++) {
            mean = mean + y[i];
        }
        mean = mean / (endy - starty);
        
        sqrsum = 0;
        for (int i = starty; i < endy; i++) {
            sqrsum += (y[i] - mean) * (y[i] - mean);
        }
        return (float) Math.sqrt(sqrsum / (endy - starty));
    }

    /**
     * Pearson correlation of x[startx, endx) with y[starty, endy). The paired loop takes its
     * length from the x range, so the y range must be at least as long. If either side has zero
     * variance, the result is 0 instead of a division by zero; x = 1,2,3 against y = 2,4,6 gives
     * 1.
     */
    private float corrBetweenXY(float[] x, int startx, int endx, float[] y, int starty, int endy) {
        float xmean = 0, ymean = 0, sx = 0, sy = 0, sxy = 0;

        for (int i = startx; i < endx; i++) {
            xmean += x[i];
        }
        xmean /= (endx - startx);

        for (int i = starty; i < endy; i++) {
            ymean += y[i];
        }
        ymean /= (endy - starty);

        for (int i = startx; i < endx; i++) {
            sx += (x[i] - xmean) * (x[i] - xmean);
        }

        for (int i = starty; i < endy; i++) {
            sy += (y[i] - ymean) * (y[i] - ymean);
        }

        sxy = 0;
        float denom = (float) Math.sqrt(sx * sy);
        for (int i = startx, j = starty; i < endx; i++, j++) {
            sxy += (x[i] - xmean) * (y[j] - ymean);
        }
        
        return (denom == 0) ? 0 : (sxy / denom);
    }

    /**
     * Writes the overlapping windows for a shift through one-element arrays. A negative lag skips
     * -lag live samples and a positive lag skips lag reference samples; then both windows are
     * trimmed to the same length. With xlen 1000, ylen 800 and lag -100, len is 800 and yq is
     * first 900, so the result is x[0,700) and y[100,800).
     */
    private void overlapRangeForLag(int lag, int xp[], int xq[], int yp[], int yq[], int xlen, int ylen) {
        int len;
        len = (xlen > ylen) ? ylen : xlen;

        if (lag < 0) {
            xp[0] = 0;
            yp[0] = -lag;
            xq[0] = len;
            yq[0] = yp[0] + len;
            if (yq[0] > ylen) {
                xq[0] -= (yq[0] - ylen);
                yq[0] = ylen;
            }
        } else {
            xp[0] = lag;
            yp[0] = 0;
            yq[0] = len;
            xq[0] = xp[0] + len;
            if (xq[0] > xlen) {
                yq[0] -= (xq[0] - xlen);
                xq[0] = xlen;
            }
        }
    }

    private float xCorrNsig(int n, float[][] xarr, int xlen, float[][] yarr, int ylen) {
        /* brute-force search for the best lag, then per-segment time-domain correlation */

        int[] xp = new int[1];
        int[] xq = new int[1];
        int[] yp = new int[1];
        int[] yq = new int[1];

        // Only every tenth slot is filled, matching the step of 10.
        float[] co = new float[MAX_LAG * 2 + 1];
        if (segmentPointer == 0) {  //only compute when at initial position 

            for (int lag = -MAX_LAG; lag <= MAX_LAG; lag += 10) {
                co[lag + MAX_LAG] = 0; //initialize 
                // A lag whose overlap is under MIN_SEQ keeps a sum of 0; otherwise its sum is the
                // |correlation| added over all n channels.
                overlapRangeForLag(lag, xp, xq, yp, yq, xlen, ylen);
                if (xq[0] - xp[0] >= MIN_SEQ) {
                    for (int ns = 0; ns < n; ns++) {
                        float[] xa = xarr[ns];
                        float[] ya = yarr[ns];

                        float avg_temp = corrBetweenXY(xa, xp[0], xq[0], ya, yp[0], yq[0]);
                        co[lag + MAX_LAG] += Math.abs(avg_temp);
                    }
                }
            }

            // Every sum is at least 0, so starting from -1 always picks a lag. The strict
            // comparison makes ties keep the most negative lag, -450 when every sum is 0.
            float maxsum = -1.0f;
            for (int lag = -MAX_LAG; lag <= MAX_LAG; lag += 10) {
                if (co[lag + MAX_LAG] > maxsum) {
                    maxsum = co[lag + MAX_LAG];
                    maxlagpos = lag;
                }
            }
        }
        
        // The window is recomputed on every call because ylen, the live length, grows between
        // calls.
        overlapRangeForLag(maxlagpos, xp, xq, yp, yq, xlen, ylen);
        
        // co2 holds this call's provisional per-channel scores and is zeroed on every call.
        float[] co2 = new float[NUM_SIGNAL];
        co2[0] = 0;
        co2[1] = 0;
        co2[2] = 0;
        co2[3] = 0;
        co2[4] = 0;
        co2[5] = 0;
        co2[6] = 0;
        co2[7] = 0;
        co2[8] = 0;
        co2[9] = 0;

        // Segment length in samples, truncated: 5 s at 100 samples per second is 500.
        int increment = (int) (SEGMENT * samplesPerSec);
        for (int ns = 0; ns < n; ns++) {
            float[] xa = xarr[ns];
            float[] ya = yarr[ns];
            
            // Starts at segmentPointer so that segments already added to segmentScore are not
            // counted again.
            for (int offset = segmentPointer; offset < xq[0] - xp[0]; offset += increment) {

                // The last segment is cut at the end of the overlap: an overlap of 1200 with
                // increment 500 gives segments at 0, 500 and 1000, the last holding 200 samples.
                int increment2 = increment;
                if (xp[0] + offset + increment > xq[0])
                    increment2 = xq[0] - xp[0] - offset;
                
                float xcorr = corrBetweenXY(xa, xp[0] + offset, xp[0] + offset + increment2, ya, yp[0] + offset, yp[0] + offset + increment2);
                //filter out pauses: segments whose std deviation of y is not above DEVIA_THRESHOLD are not added
                double deviation = stdDevia(ya, yp[0] + offset, yp[0] + offset + increment2);
                if (deviation > DEVIA_THRESHOLD) {
                    //full segments past the offset search window are kept permanently
                    if ((samplesPerSec * OFFSET_SEARCH_THRES < ylen) && (increment2 == increment)) {
                        // Once there are more than 60 s of live samples (over 6000 at 100 per
                        // second), full-length segments go into segmentScore for good; shorter
                        // ones, and all of them before that point, count only for this call.
                        segmentScore[ns] += xcorr;
                    } else {
                        co2[ns] += xcorr;
                    }
                }
            }      
        }

        // Moves the pointer to the start of the partial tail; in the 1200/500 example it becomes
        // 1000. Once it is non-zero, the lag search is skipped on later calls.
        if (samplesPerSec * OFFSET_SEARCH_THRES < ylen)
            segmentPointer = ((xq[0] - xp[0]) / increment) * increment;

        // Each correlation lies in [-1, 1], so the result grows with the number of scored segments
        // across the ten channels.
        float maxsum = 0f;
        for (int ns = 0; ns < n; ns++) {
            maxsum += Math.abs(segmentScore[ns] + co2[ns]);
        }
        return maxsum;
    }

    public void addSample(SensorEvent event, long currTime) {
        float frac = 0;
        // The slot is the time in nanoseconds times the rate; 2.345e9 ns at 100 per second is
        // 234.5, giving pos 234 and frac 0.5.
        pos = (int)((currTime * samplesPerSec) / 1000000000f);  
        frac = ((currTime * samplesPerSec) / 1000000000f) - pos;
        float frac1 = 0, frac2;
        //choose to use which between pos or pos-1
        if (frac <= 0) {
            frac1 = -frac;
            frac2 = 0;
        } else {
            frac1 = 0;
            frac2 = frac;
        }

        // frac becomes the share kept at pos. In the example it is 0.5, and frac2 sends the other
        // 0.5 to slot 235.
        frac = 1 - Math.abs(frac);
        // The upper bound leaves room for the pos + 1 write.
        if (pos >= 0 && pos < bLen + (2 * MAX_LAG) - 1) {
            float tmpval;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Keeps the last accelerometer reading in g, the reference's unit, for the capped
                // axes below and for later gravity events to project.
                lastx = event.values[0] / SensorManager.GRAVITY_EARTH;
                lasty = event.values[1] / SensorManager.GRAVITY_EARTH;
                lastz = event.values[2] / SensorManager.GRAVITY_EARTH;
                
                //parse x, y, z from acceleration sensortype
                tmpval = cappedAcc(lastx);
                // Writes use +=, so several events landing near one slot add up rather than
                // overwrite.
                sax[pos] += (tmpval * frac);
                if (pos > 0)
                    sax[pos - 1] += (tmpval * frac1);
                sax[pos + 1] += (tmpval * frac2);

                tmpval = cappedAcc(lasty);
                say[pos] += (tmpval * frac);
                if (pos > 0)
                    say[pos - 1] += (tmpval * frac1);

                say[pos + 1] += (tmpval * frac2);

                tmpval = cappedAcc(lastz);
                saz[pos] += (tmpval * frac);
                if (pos > 0)
                    saz[pos - 1] += (tmpval * frac1);
                saz[pos + 1] += (tmpval * frac2);

                // The magnitude is taken from the raw event values, neither divided by
                // GRAVITY_EARTH nor capped.
                tmpval = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                sza[pos] += (tmpval * frac);
                if (pos > 0)
                    sza[pos - 1] += (tmpval * frac1);
                sza[pos + 1] += (tmpval * frac2);
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                //parse x, y, z from rotation sensortype
                tmpval = event.values[0];
                srx[pos] += (tmpval * frac);
                if (pos > 0)
                    srx[pos - 1] += (tmpval * frac1);
                srx[pos + 1] += (tmpval * frac2);

                tmpval = event.values[1];
                sry[pos] += (tmpval * frac);
                if (pos > 0)
                    sry[pos - 1] += (tmpval * frac1);
                sry[pos + 1] += (tmpval * frac2);

                tmpval = event.values[2];
                srz[pos] += (tmpval * frac);
                if (pos > 0)
                    srz[pos - 1] += (tmpval * frac1);
                srz[pos + 1] += (tmpval * frac2);

                tmpval = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                sra[pos] += (tmpval * frac);
                if (pos > 0)
                    sra[pos - 1] += (tmpval * frac1);
                sra[pos + 1] += (tmpval * frac2);
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {

                //parse projection of the last acceleration onto gravity, and perpendicular to gravity
                tmpval = (lastx * event.values[0] + lasty * event.values[1] + lastz * event.values[2]) / SensorManager.GRAVITY_EARTH;

                // With the last acceleration (0,0,1) and gravity (0,0,9.81), the projection is 1
                // and the perpendicular part below is 0.
                szz[pos] += (tmpval * frac);
                if (pos > 0)
                    szz[pos - 1] += (tmpval * frac1);
                szz[pos + 1] += (tmpval * frac2);

                tmpval = (float) Math.sqrt(Math.abs(lastx * lastx + lasty * lasty + lastz * lastz - tmpval * tmpval));
                sxy[pos] += (tmpval * frac);
                if (pos > 0)
                    sxy[pos - 1] += (tmpval * frac1);
                sxy[pos + 1] += (tmpval * frac2);
            }
        } else {
            // An out-of-range event is dropped and only logged.
            Log.d(TAG, "Array overflow");
        }
    }
    
    public float computeScore() {
        // Below 600 parsed reference rows the score is always 0.
        if (refPos < 600)
            return 0;
        
        // Index i of xarr is scored against index i of yarr and added to segmentScore[i], so both
        // orders must stay the same.
        float[][] xarr = {ax, ay, az, rx, ry, rz, zz, xy, za, ra};
        float[][] yarr = {sax, say, saz, srx, sry, srz, szz, sxy, sza, sra};
        // The reference length passed is bLen, which includes any unparsed tail, and the live
        // length is pos, the latest slot.
        return xCorrNsig(NUM_SIGNAL, xarr, bLen, yarr, pos);
    }

    public void saveSensor(Context context) {
        try {
            // Overwrites the private file "workout" with the ten live arrays followed by the ten
            // reference arrays; any failure is swallowed.
            FileOutputStream fos = context.openFileOutput("workout", Context.MODE_PRIVATE);
            ObjectOutputStream o = new ObjectOutputStream(fos);
            o.writeObject(sax);
            o.writeObject(say);
            o.writeObject(saz);
            o.writeObject(srx);
            o.writeObject(sry);
            o.writeObject(srz);
            o.writeObject(szz);
            o.writeObject(sxy);
            o.writeObject(sza);
            o.writeObject(sra);
            o.writeObject(ax);
            o.writeObject(ay);
            o.writeObject(az);
            o.writeObject(rx);
            o.writeObject(ry);
            o.writeObject(rz);
            o.writeObject(zz);
            o.writeObject(xy);
            o.writeObject(za);
            o.writeObject(ra);
            fos.close();
        } catch (Exception e) {}
    }

    /**
     * Reads back in the same order saveSensor wrote, replacing each array field; pos, refPos,
     * segmentPointer and samplesPerSec are left as they are.
     */
    public void restoreSensor(Context context) {
        try {
            FileInputStream fis = context.openFileInput("workout");
            ObjectInput input = new ObjectInputStream(fis);
            sax = (float[]) input.readObject();
            say = (float[]) input.readObject();
            saz = (float[]) input.readObject();
            srx = (float[]) input.readObject();
            sry = (float[]) input.readObject();
            srz = (float[]) input.readObject();
            szz = (float[]) input.readObject();
            sxy = (float[]) input.readObject();
            sza = (float[]) input.readObject();
            sra = (float[]) input.readObject();
            ax = (float[]) input.readObject();
            ay = (float[]) input.readObject();
            az = (float[]) input.readObject();
            rx = (float[]) input.readObject();
            ry = (float[]) input.readObject();
            rz = (float[]) input.readObject();
            zz = (float[]) input.readObject();
            xy = (float[]) input.readObject();
            za = (float[]) input.readObject();
            ra = (float[]) input.readObject();
            fis.close();
        } catch (Exception e) { }
    }

    //GET aggregate calories
    private float calories() {
        float cals = 0;
        // Subtracts 1 from each live magnitude slot before pos; slots 1.5 and 0.8 sum to 0.3.
        for (int i = 0; i < pos; i++) {
            cals += sza[i] - 1f;
        }
        cals *= 1f;
        return cals;
    }
}
