/*
 * Decodes a fixed-position head-to-head race status message into rider class, stage, race number,
 * two rider ids, three race results and each rider's last time, then turns them into notification
 * text. The constructor fills every field once. notificationTitle maps class and stage through the
 * title lists. notificationMessage looks up rider names through DataManager, tallies wins from the
 * race results and orders both riders by last time.
 */
package com.allenix.allenix.components.messages;

import android.text.TextUtils;

import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.helpers.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RedBullStatMessage extends BaseMessage {

    public boolean show() {
        return mShow;
    }
    public boolean sendNotification() {
        return mSendNotification;
    }

    private boolean mShow;
    private boolean mSendNotification;
    private int mRiderClass;
    private int mStage;
    private int mRaceNumber;
    private int mRider1Id;
    private int mRider2Id;

    private RedBullResultType mRace1Result;
    private RedBullResultType mRace2Result;
    private RedBullResultType mRace3Result;

    private int mRider1LastTime;
    private int mRider2LastTime;

    private List<String> mClassTitles;
    private List<String> mStageTitles;

    public enum RedBullResultType {
        TBD,
        Win,
        Loss;

        /**
         * Matches by declaration order, so 0 is TBD, 1 is Win and 2 is Loss; any other value, such
         * as 3, also yields TBD.
         */
        public static RedBullResultType fromInt(int value) {
            for (RedBullResultType v : values()) {
                if (v.ordinal() == value) {
                    return v;
                }
            }
            return TBD;
        }
    }

    RedBullStatMessage(String message, int rssi) {
        super(message, rssi);

        // On a failed check the constructor returns early, leaving flags false, numbers 0, and
        // results and title lists null.
        if (!validateMessage(message)) {
            return;
        }

        // bit 3: show, bit 2: send notification, bits 0-1: rider class
        int flags = Utils.extractInt(message, 10, 1);
        // Example: flags 13 (binary 1101) gives show true, notification true and rider class 1.
        mShow = (flags >> 3) == 1;
        mSendNotification = ((flags >> 2) & 1) == 1;
        mRiderClass = flags & 3;
        mStage = Utils.extractInt(message, 11, 1);
        mRaceNumber = Utils.extractInt(message, 12, 1);

        // two 6-bit rider ids packed together
        int riders = Utils.extractInt(message, 13, 3);
        // Example: riders 197 gives rider 1 id 3 (197 >> 6) and rider 2 id 5 (197 & 63).
        mRider1Id = riders >> 6;
        mRider2Id = riders & 63;

        // three 2-bit race results packed together
        int raceResults = Utils.extractInt(message, 18, 2);
        // Shift binds tighter than &, so race 2 reads (raceResults >> 2) & 3; for 37 (binary
        // 100101) the three results are Loss, Win, Win.
        mRace1Result = RedBullResultType.fromInt(raceResults >> 4);
        mRace2Result = RedBullResultType.fromInt(raceResults >> 2 & 3);
        mRace3Result = RedBullResultType.fromInt(raceResults & 3);

        mRider1LastTime = Utils.extractInt(message, 21, 5);
        mRider2LastTime = Utils.extractInt(message, 26, 5);

        // Class and stage numbers index these lists directly, so class 0 is OPEN (250CC) and stage
        // 5 is FINALS.
        mClassTitles = Arrays.asList("OPEN (250CC)", "LITES (150CC)");
        mStageTitles = Arrays.asList("QUALIFIER A", "QUALIFIER B", "EIGHTH FINALS", "QUARTER FINALS", "SEMI FINALS", "FINALS");
    }

    public String notificationTitle() {
        return String.format(Locale.getDefault(), "%s %s Race %d", mClassTitles.get(mRiderClass), mStageTitles.get(mStage), mRaceNumber);
    }

    public String notificationMessage() {
        // TextUtils.isEmpty treats a null and an empty name alike, so either falls back to the
        // generic label.
        String rider1 = DataManager.getInstance().getRBRiderNames().get(mRider1Id);
        if (TextUtils.isEmpty(rider1)) {
            rider1 = "Rider 1";
        }
        String rider2 = DataManager.getInstance().getRBRiderNames().get(mRider2Id);
        if (TextUtils.isEmpty(rider2)) {
            rider2 = "Rider 2";
        }
        // A Win credits rider 1 and a Loss credits rider 2, while TBD races count for neither;
        // with Loss, Win, TBD each rider has 1 win.
        int r1wins = 0, r2wins = 0;
        if (mRace1Result == RedBullResultType.Win) {
            r1wins += 1;
        } else if (mRace1Result == RedBullResultType.Loss) {
            r2wins += 1;
        }
        if (mRace2Result == RedBullResultType.Win) {
            r1wins += 1;
        } else if (mRace2Result == RedBullResultType.Loss) {
            r2wins += 1;
        }
        if (mRace3Result == RedBullResultType.Win) {
            r1wins += 1;
        } else if (mRace3Result == RedBullResultType.Loss) {
            r2wins += 1;
        }

        // times are in milliseconds
        String r1Time = String.format(Locale.getDefault(), "%d:%02d:%03d", mRider1LastTime/(60*1000), (mRider1LastTime/1000)%60, mRider1LastTime%1000);
        // Same minutes:seconds:milliseconds split, seconds and milliseconds padded: 83456 gives
        // "1:23:456", and 61005 gives "1:01:005".
        String r2Time = String.format(Locale.getDefault(), "%d:%02d:%03d", mRider2LastTime/(60*1000), (mRider2LastTime/1000)%60, mRider2LastTime%1000);
        // The rider with the strictly lower last time is listed first with their own win count,
        // and equal times put rider 2 first; 83456 against 90000 ms with 2 and 1 wins gives rider
        // 1 (2) vs rider 2 (1).
        String winner = String.format(Locale.getDefault(), "Winner: %s (%d) vs %s (%d)", mRider1LastTime < mRider2LastTime ? rider1 : rider2, mRider1LastTime < mRider2LastTime ? r1wins : r2wins, mRider1LastTime < mRider2LastTime ? rider2 : rider1, mRider1LastTime < mRider2LastTime ? r2wins : r1wins);
        // The second line keeps the same order, so the first-listed rider's time comes first.
        return String.format(Locale.getDefault(), "%s\n%s vs %s", winner
                , mRider1LastTime < mRider2LastTime ? r1Time : r2Time
                , mRider1LastTime < mRider2LastTime ? r2Time : r1Time);
    }
}
