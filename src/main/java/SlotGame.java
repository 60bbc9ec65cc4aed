/*
 * Keeps the game's economy as static state: credits, points, a rank derived from points, round
 * counting, unlockable face-part styles and per-entry counters, and saves and loads them as one
 * record. spend uses up rounds from the current rank's time limit, and endRound turns the score
 * and the part matches into credits and points and then re-rolls the target parts. evaluateState
 * applies pending charges and reports one event code per call in a fixed priority order.
 * allocateArrays must run before resetState or loadState, which fill the arrays it creates, and
 * loadState reads fields in exactly the order saveState writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SlotGame {
   public static boolean bonusActive;
   public static final int[][] tierTable = new int[][]{{88, 50, 2, 4, 8, 6, 1, -1}, {89, 75, 2, 4, 8, 6, 1, -1}, {90, 100, 2, 4, 9, 5, 1, -1}, {91, 150, 2, 4, 10, 5, 1, -1}, {81, 250, 2, 4, 10, 4, 1, -1}, {82, 350, 2, 4, 11, 4, 1, -1}, {83, 500, 2, 4, 12, 4, 1, -1}, {84, 750, 2, 4, 13, 4, 1, -1}, {85, 900, 2, 4, 15, 4, 1, -1}, {86, 1000, 2, 4, 17, 4, 1, -1}, {87, 1200, 2, 4, 20, 4, 1, -1}};
   public static final boolean[] tierDone = new boolean[tierTable.length];
   public static final int[] scoreThresholds = new int[]{0, 0, 0, 0, 100, 100, 500, 1000, 2000, 3500, 5000};
   public static int tierIndex;
   /**
    * Incremented by updateTier on a stage change and by resetEntry, raised by 20 on a rank-up, and
    * reduced by advanceProgress without going below zero.
    */
   public static int strikes;
   public static int bonusPoints;
   public static int pendingPayout;
   public static boolean dirty;
   public static final int[][] costTable;
   private static final int[] randomRanges = new int[]{5, 6, 6, 6, 6, 6};
   public static final int[][] reelStrips = new int[][]{{1, 1, 1, 0, 0, 1}, {2, 1, 1, 5, 1, 1}, {3, 2, 1, 0, 2, 1}, {3, 2, 2, 0, 3, 5}, {4, 3, 2, 1, 4, 1}, {0, 3, 2, 5, 5, 2}, {1, 4, 3, 1, 0, 2}, {2, 4, 3, 1, 1, 2}, {3, 5, 3, 2, 2, 5}, {4, 5, 4, 5, 3, 2}, {0, 1, 4, 2, 4, 3}, {1, 1, 4, 2, 5, 3}, {2, 2, 5, 3, 0, 3}, {3, 2, 5, 5, 1, 5}, {4, 3, 5, 3, 2, 3}, {0, 3, 1, 3, 3, 4}, {1, 4, 1, 4, 4, 4}, {2, 4, 1, 5, 5, 4}, {3, 5, 2, 4, 0, 5}, {4, 5, 2, 4, 1, 4}};
   // pairs of (part style, points needed to unlock it) per face part
   public static final int[][] unlockRules = new int[][]{{2, 330, 7, 440}, {6, 550}, {5, 110, 6, 220}, {5, 660, 9, 770, 10, 880}, new int[0], {1, 990, 2, 1100, 5, 1210, 9, 1320}};
   /**
    * Top bit of a byte; loadState tests each packed flag byte against it, shifting the byte left
    * one place per flag.
    */
   private static int bitMask = 128;
   public static boolean[][] unlocked;
   /**
    * Stage that updateTier returned last; a different result on the next call counts as a stage
    * change.
    */
   private static int lastStage;
   public static final int[] levelBonuses;
   public static final int[][] upgradeTable;
   public static final int[] speedTable;
   public static final int[] experienceLevels;
   private static final int[] rewardDivisors;
   public static final int[] payoutPercents;
   private static boolean loaded;
   public static int credits;
   public static int points;
   /**
    * Set whenever a credit change leaves credits positive, and cleared when evaluateState reports
    * event 3, so that event fires once per drop below the threshold.
    */
   private static boolean hasCredits;
   /**
    * Eight (category, running total) slots for categories 0 to 2, created by the first addCredits
    * call; a category of -1 marks a free slot.
    */
   public static int[][] primaryLedger;
   public static int[][] secondaryLedger;
   public static int pendingReward;
   public static int hits;
   public static boolean tierChanged;
   public static int roundCount;
   public static int roundMarker;
   /**
    * roundCount at the start of the current round; getRoundsLeft counts rounds played since this
    * value.
    */
   private static int roundAtStart;
   public static int bonusTally;
   public static int startingCredits;
   public static int startingPoints;
   /**
    * Set by endRound and consumed by evaluateState, which reports event 6 once for it.
    */
   private static boolean roundEnded;
   public static int lastEntry;
   public static int[][] entryFaces;
   public static int[] entryCounts;
   public static int stateCode;
   public static int[] eventArgs;
   public static final int[] eventTextIds = new int[]{166, -1, -1, 99, 100, -1, 149, -1, 101, 102, -1, -1, -1, -1, -1, -1, 168, -1, 169, 170};
   public static int eventTextId;
   public static int eventSpriteId;
   public static final int[] timeLimits;
   public static int lastTick;
   public static int totalWin;
   public static int lifetimeTotal;
   public static int lifetimeBets;
   public static int winBaseline;
   public static int[] playerParts;
   public static boolean[] lockedParts;
   public static int[] previewParts;
   /**
    * Round count plus reward percentages built up since the last takeAccrued call.
    */
   private static int accrued;

   static {
      costTable = new int[][]{{1, 4}, {2, 8}, {4, 16}};
      unlocked = new boolean[GameScreen.partSpriteIds.length][24];
      levelBonuses = new int[]{0, 10, 30, 75, 125, 250};
      upgradeTable = new int[][]{{250, 58, 1, 65616, 20, 0, 78, 0}, {1500, 53, 1, 65723, 15, 50, 73, 20},
            {500, 43, 1, 65695, 5, 5, 63, 40}, {1200, 56, 1, 131128, 18, 10, 76, 70},
            {4000, 50, 2, 131107, 12, 10, 70, 100}, {3500, 47, 2, 65672, 9, 5, 67, 300},
            {7500, 55, 2, 65739, 17, 30, 75, 500}, {6000, 49, 2, 65737, 11, 20, 69, 750},
            {9000, 41, 3, 65558, 3, 20, 61, 1000}, {17000, 51, 3, 65693, 13, 50, 71, 1500},
            {15000, 44, 3, 65618, 6, 30, 64, 2000}, {12000, 46, 3, 65655, 8, 25, 66, 2500},
            {22000, 57, 4, 65745, 19, 20, 77, 3000}, {38000, 45, 4, 131078, 7, 15, 65, 3500},
            {32000, 40, 4, 65661, 2, 10, 60, 4000}, {55000, 48, 4, 65602, 10, 30, 68, 4500},
            {80000, 42, 5, 65747, 4, 15, 62, 5000}, {100000, 54, 5, 65729, 16, 20, 74, 5500},
            {120000, 39, 5, 131102, 1, 30, 59, 6000}, {145000, 52, 6, 131119, 14, 50, 72, 7000}};
      speedTable = new int[]{34, 35, 36, 37, 38, 38};
      experienceLevels = new int[]{0, 15, 30, 45, 60, 75, 100, 250, 400, 550, 700, 850, 1000, 2500, 4000, 5500, 7000, 8500};
      rewardDivisors = new int[]{400, 400, 200};
      payoutPercents = new int[]{10000, 50000, 150000};
      hasCredits = false;
      roundEnded = false;
      eventArgs = new int[11];
      timeLimits = new int[]{30, 60, 90};
   }

   /**
    * Sizes the per-entry arrays by upgradeTable rows and the part arrays by
    * GameScreen.partSpriteIds, and clears loaded so the next loadState reads the record again.
    */
   public static final void allocateArrays() {
      loaded = false;
      entryCounts = new int[upgradeTable.length];
      previewParts = new int[GameScreen.partSpriteIds.length];
      playerParts = new int[GameScreen.partSpriteIds.length];
      lockedParts = new boolean[playerParts.length];
      entryFaces = new int[upgradeTable.length][GameScreen.partSpriteIds.length];
   }

   public static final int getRank() {
      // Integer division folds the stages into ranks of six: stages 0 to 5 give rank 0, 6 to 11
      // rank 1 and 12 to 17 rank 2, matching the three entries of timeLimits, payoutPercents and
      // rewardDivisors. Each call may bump strikes through updateTier.
      return updateTier() / 6;
   }

   public static final int updateTier() {
      int levelCount = experienceLevels.length;

      int level;
      // Stops at the first level whose requirement exceeds points. For example, 300 points passes
      // index 7 (250) and fails at index 8 (400), so level ends at 8 and stage 7 is returned,
      // which is rank 1.
      for(level = 0; level < levelCount && points >= experienceLevels[level]; ++level) {
         ;
      }

      if (level - 1 != lastStage) {
         ++strikes;
      }

      lastStage = level - 1;
      return level - 1;
   }

   public static final int takeAccrued() {
      // Hands back the running total and zeroes it, so each unit is reported once.
      int amount = accrued;
      accrued = 0;
      return amount;
   }

   private static final int computeThreshold() {
      return 500 + points;
   }

   private static final void enforceMinimum() {
      int threshold = computeThreshold();
      // Takes the threshold from credits, stopping at zero. With 800 credits and 100 points the
      // threshold is 600, so change is 200 - 800 = -600, leaving 200; at or below the threshold
      // change is -credits, leaving 0.
      int change = Math.max(credits - threshold, 0) - credits;
      addCredits(change, 5);
   }

   public static final void resetState() {
      credits = 10000;
      startingCredits = credits;
      points = 0;
      startingPoints = points;
      roundCount = 0;
      roundMarker = 0;
      lastTick = 0;
      totalWin = 0;
      bonusActive = false;
      bonusPoints = 0;
      strikes = 0;
      roundAtStart = 0;
      winBaseline = 0;
      // Starts at tier 3 because scoreThresholds gives indices 0 to 3 a threshold of 0, so the
      // first tier event comes at index 4.
      tierIndex = 3;

      int row;
      int col;
      // Every style starts unlocked, then the next loop locks each style named at an even index of
      // unlockRules until evaluateState unlocks it by points.
      for(row = 0; row < unlocked.length; ++row) {
         for(col = 0; col < unlocked[row].length; ++col) {
            unlocked[row][col] = true;
         }
      }

      for(row = 0; row < unlockRules.length; ++row) {
         for(col = 0; col < unlockRules[row].length >> 1; ++col) {
            unlocked[row][unlockRules[row][(col << 1) + 0]] = false;
         }
      }

      for(row = 0; row < entryCounts.length; ++row) {
         entryCounts[row] = 0;
      }

      for(row = 0; row < tierDone.length; ++row) {
         tierDone[row] = false;
      }

      for(row = 0; row < playerParts.length; ++row) {
         playerParts[row] = 0;
      }

      reshufflePreview();
      // Only entry 0 gets its counter at the start; the other entries become available through
      // evaluateState as points reach column 7 of their rows.
      resetEntry(0);
   }

   private static void resetEntry(int entry) {
      // Column 0 of the entry's upgradeTable row is its starting count.
      entryCounts[entry] = upgradeTable[entry][0];
      ++strikes;
   }

   public static final void loadState() {
      if (!loaded) {
         // Defaults are applied first, so when there is no record every field keeps its reset
         // value, and a read that fails partway leaves the fields not yet read at their defaults.
         resetState();
         byte[] data = RecordStore.loadRecord("scilogics");
         if (data != null) {
            try {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
               credits = input.readInt();
               points = input.readInt();
               roundCount = input.readInt();
               roundMarker = input.readInt();
               lastTick = input.readInt();
               bonusTally = input.readInt();
               startingCredits = input.readInt();
               startingPoints = input.readInt();
               totalWin = input.readInt();
               lifetimeTotal = input.readInt();
               lifetimeBets = input.readInt();
               winBaseline = input.readInt();
               bonusActive = input.readByte() == 1;
               strikes = input.readInt();
               bonusPoints = input.readInt();
               roundAtStart = input.readInt();
               tierIndex = input.readInt();

               int index;
               int inner;
               int bit;
               for(index = 0; index < entryCounts.length; ++index) {
                  entryCounts[index] = input.readInt();
               }

               for(index = 0; index < previewParts.length; ++index) {
                  // Part indices are stored as single bytes, so they round-trip only while they
                  // fit in a signed byte.
                  previewParts[index] = input.readByte();
               }

               for(index = 0; index < playerParts.length; ++index) {
                  playerParts[index] = input.readByte();
               }

               // flags are packed eight to a byte, highest bit first
               int start;

               int end;
               for(start = 0; start < GameScreen.hitFlags.length; start += 8) {
                  int packed = input.readByte();
                  bit = start;

                  for(end = start + 8; bit < end; packed <<= 1) {
                     // Comparing with the mask ignores the sign extension from readByte; only bit
                     // 7 of the shifted value matters.
                     GameScreen.hitFlags[bit] = (packed & bitMask) == bitMask;
                     ++bit;
                  }
               }

               for(start = 0; start < GameScreen.clearedFlags.length; start += 8) {
                  int packed = input.readByte();
                  bit = start;

                  for(end = start + 8; bit < end; packed <<= 1) {
                     GameScreen.clearedFlags[bit] = (packed & bitMask) == bitMask;
                     ++bit;
                  }
               }

               for(index = 0; index < tierDone.length; ++index) {
                  tierDone[index] = input.readByte() == 1;
               }

               for(index = 0; index < unlocked.length; ++index) {
                  for(inner = 0; inner < unlocked[index].length; ++inner) {
                     unlocked[index][inner] = input.readByte() == 1;
                  }
               }

               // loaded is set even when reading failed, so later calls do not read the record
               // again until allocateArrays clears it.
               input.close();
            } catch (IOException e) {
               ;
            }
         }

         loaded = true;
      }
   }

   public static final void saveState() {
      // When cheats are unlocked nothing is written, so the stored record keeps its last honest
      // state.
      if (!Settings.cheatUnlocked) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);

         try {
            output.writeInt(credits);
            output.writeInt(points);
            output.writeInt(roundCount);
            output.writeInt(roundMarker);
            output.writeInt(lastTick);
            output.writeInt(bonusTally);
            output.writeInt(startingCredits);
            output.writeInt(startingPoints);
            output.writeInt(totalWin);
            output.writeInt(lifetimeTotal);
            output.writeInt(lifetimeBets);
            output.writeInt(winBaseline);
            output.writeByte(bonusActive ? 1 : 0);
            output.writeInt(strikes);
            output.writeInt(bonusPoints);
            output.writeInt(roundAtStart);
            output.writeInt(tierIndex);

            int index;
            for(index = 0; index < entryCounts.length; ++index) {
               output.writeInt(entryCounts[index]);
            }

            for(index = 0; index < previewParts.length; ++index) {
               output.writeByte(previewParts[index]);
            }

            for(index = 0; index < playerParts.length; ++index) {
               output.writeByte(playerParts[index]);
            }

            // flags are packed eight to a byte, highest bit first
            int start;

            int bit;
            for(start = 0; start < GameScreen.hitFlags.length; start += 8) {
               int packed = 0;

               for(bit = start; bit < start + 8; ++bit) {
                  // Each flag is shifted in from the right, so the first flag of the group ends up
                  // in bit 7, the bit that loadState reads first.
                  packed = packed << 1 | (GameScreen.hitFlags[bit] ? 1 : 0);
               }

               output.writeByte(packed);
            }

            for(start = 0; start < GameScreen.clearedFlags.length; start += 8) {
               int packed = 0;

               for(index = start; index < start + 8; ++index) {
                  packed = packed << 1 | (GameScreen.clearedFlags[index] ? 1 : 0);
               }

               output.writeByte(packed);
            }

            for(index = 0; index < tierDone.length; ++index) {
               output.writeByte(tierDone[index] ? 1 : 0);
            }

            for(index = 0; index < unlocked.length; ++index) {
               for(bit = 0; bit < unlocked[index].length; ++bit) {
                  output.writeByte(unlocked[index][bit] ? 1 : 0);
               }
            }

            output.close();
            // dirty is cleared only after every field has been written without an exception.
            dirty = false;
         } catch (IOException e) {
            ;
         }

         RecordStore.saveRecord("scilogics", buffer.toByteArray(), 0);
      }
   }

   public static final void addCredits(int amount, int category) {
      if (primaryLedger == null) {
         primaryLedger = new int[8][2];

         for(int slot = 0; slot < primaryLedger.length; ++slot) {
            primaryLedger[slot][0] = -1;
            primaryLedger[slot][1] = 0;
         }
      }

      if (secondaryLedger == null) {
         secondaryLedger = new int[8][2];

         for(int slot = 0; slot < secondaryLedger.length; ++slot) {
            secondaryLedger[slot][0] = -1;
            secondaryLedger[slot][1] = 0;
         }
      }

      // Categories 0 to 2 go to the primary ledger and every other code goes to the secondary one;
      // each ledger adds to the slot already holding the category, or else claims the first free
      // slot.
      if (category != 0 && category != 1 && category != 2) {
         for(int slot = 0; slot < secondaryLedger.length; ++slot) {
            if (secondaryLedger[slot][0] == category) {
               secondaryLedger[slot][1] += amount;
               break;
            }

            if (secondaryLedger[slot][0] == -1) {
               secondaryLedger[slot][0] = category;
               secondaryLedger[slot][1] += amount;
               break;
            }
         }
      } else {
         for(int slot = 0; slot < primaryLedger.length; ++slot) {
            if (primaryLedger[slot][0] == category) {
               primaryLedger[slot][1] += amount;
               break;
            }

            if (primaryLedger[slot][0] == -1) {
               primaryLedger[slot][0] = category;
               // If all eight slots hold other categories the change is not logged, but credits
               // still move below.
               primaryLedger[slot][1] = amount;
               break;
            }
         }
      }

      credits += amount;
      // Credits never go negative; a charge larger than the balance just empties it.
      if (credits < 0) {
         credits = 0;
      }

      if (0 < credits) {
         hasCredits = true;
      }

   }

   public static final void addPoints(int amount) {
      // Rank is compared before and after the addition; a rise grants 20 strikes and 20 bonus
      // points and sets both flag arrays for every grid cell.
      int oldRank = getRank();
      points += amount;
      if (getRank() > oldRank) {
         tierChanged = true;
         strikes += 20;
         bonusPoints += 20;

         for(int cell = 0; cell < GameScreen.columnCount() * GameScreen.rowCount(); ++cell) {
            GameScreen.hitFlags[cell] = true;
            GameScreen.clearedFlags[cell] = true;
         }
      }

      // Points are clamped to 0..10000 only after the rank comparison above.
      points = Math.min(Math.max(points, 0), 10000);
   }

   public static final void advanceProgress(int count) {
      roundCount += count;
      // strikes and bonusPoints fall by the rounds used but stay at zero or above; only positive
      // counts add to accrued.
      strikes = Math.max(0, strikes - count);
      bonusPoints = Math.max(0, bonusPoints - count);
      if (count > 0) {
         accrued += count;
      }
   }

   public static final int getRoundsLeft() {
      // For example, at rank 0 (limit 30), with roundCount 45 and roundAtStart 20, 25 rounds have
      // passed and 5 remain.
      return Math.max(0, timeLimits[getRank()] - (roundCount - roundAtStart));
   }

   private static final int computeRewards() {
      // Score as hundredths of a percent of 500, so a score of 250 gives 5000 and a scoreReward of
      // 34 * 5000 / 10000 = 17.
      int scorePercent = 10000 * GameScreen.score / 500;
      int scoreReward = 34 * scorePercent / 10000;
      int matches = 0;

      for(int part = 0; part < playerParts.length; ++part) {
         if (playerParts[part] == previewParts[part]) {
            ++matches;
         }
      }

      int matchPercent = 10000 * matches / playerParts.length;
      // Squaring makes partial matches pay little: with 4 of 6 parts matching, matchPercent is
      // 6666, matchSquared 4443 and matchReward 66 * 4443 / 10000 = 29, so this call returns 46. A
      // score of 500 with every part matching gives 34 + 66 = 100.
      int matchSquared = matchPercent * matchPercent / 10000;
      int matchReward = 66 * matchSquared / 10000;
      GameScreen.infoValues[0] = matchReward;
      GameScreen.infoValues[3] = matchSquared;
      GameScreen.infoValues[1] = scoreReward;
      GameScreen.infoValues[4] = scorePercent;
      return matchReward + scoreReward;
   }

   public static final boolean selectEntry(int entry) {
      lastEntry = entry;
      // The entry's count is added to a pending charge that evaluateState later takes from credits
      // under category 4.
      pendingReward += entryCounts[lastEntry];
      return true;
   }

   public static final int getRoundsFloor() {
      return 4;
   }

   public static final void spend(int bet) {
      // The bet is capped at the rounds left; pendingPayout then holds the rounds remaining after
      // spending.
      if (getRoundsLeft() > bet) {
         GameScreen.bonusScore = bet;
         advanceProgress(bet);
      } else {
         GameScreen.bonusScore = getRoundsLeft();
         advanceProgress(getRoundsLeft());
      }

      pendingPayout = getRoundsLeft();
      GameScreen.idleTicks = 0;
      // Bigger bets spin faster: a bet of 5 gives min(400, 200) = 200 and a bet of 20 gives 100.
      GameScreen.spinDelay = Math.min(2000 / GameScreen.bonusScore, 200);
   }

   public static final void endRound(boolean skipRewards) {
      if (!skipRewards) {
         int rewardPercent = computeRewards();
         // Rank 0 with a reward of 46 pays 10000 * 46 / 100 = 4600 credits and then 4600 / 400 =
         // 11 points; rank is read here before addPoints can change it.
         int payout = payoutPercents[getRank()] * rewardPercent / 100;
         addCredits(payout, 0);
         totalWin += payout;
         int pointsGained = payout / rewardDivisors[getRank()];
         accrued += rewardPercent;
         GameScreen.infoValues[0] = payoutPercents[getRank()] * GameScreen.infoValues[0] / 100;
         GameScreen.infoValues[1] = payoutPercents[getRank()] * GameScreen.infoValues[1] / 100;
         GameScreen.infoValues[2] = pointsGained;
         GameScreen.infoValues[5] = 0;
         // Only a perfect match (matchSquared of 10000) adds the unspent rounds and the bonus for
         // the current level's tier, read from column 2 of its upgradeTable row with 1 subtracted.
         if (GameScreen.infoValues[3] == 10000) {
            int withPending = pointsGained + pendingPayout;
            GameScreen.infoValues[5] = pendingPayout;
            pointsGained = withPending + levelBonuses[upgradeTable[GameScreen.currentLevel][2] - 1];
            GameScreen.infoValues[5] += levelBonuses[upgradeTable[GameScreen.currentLevel][2] - 1];
         }

         addPoints(pointsGained);
      }

      // Clears per-round tier progress; incrementing roundCount and moving roundAtStart onto it
      // gives the next round the full time limit again.
      for(int index = 0; index < tierDone.length; ++index) {
         tierDone[index] = false;
      }

      reshufflePreview();
      pendingPayout = 0;
      roundEnded = true;
      ++roundCount;
      roundAtStart = roundCount;
   }

   private static final void reshufflePreview() {
      int[] previous = new int[previewParts.length];

      int part;
      for(part = 0; part < previous.length; ++part) {
         previous[part] = previewParts[part];
      }

      for(part = 0; part < previewParts.length; ++part) {
         // Each part is drawn again until it lands on an unlocked style that differs from its
         // previous one, so every part needs at least one such style or this loop does not end.
         do {
            previewParts[part] = GameScreen.nextRandom(randomRanges[part]);
         } while(!unlocked[part][previewParts[part]] || previewParts[part] == previous[part]);
      }

      // Part 2 may not stay on style 0; it is drawn again until it is unlocked and nonzero.
      if (previewParts[2] == 0) {
         do {
            previewParts[2] = GameScreen.nextRandom(randomRanges[2]);
         } while(!unlocked[2][previewParts[2]] || previewParts[2] == 0);
      }

      // All cells are marked hit and none cleared, ready for the new target.
      for(int cell = 0; cell < GameScreen.columnCount() * GameScreen.rowCount(); ++cell) {
         GameScreen.hitFlags[cell] = true;
         GameScreen.clearedFlags[cell] = false;
      }

   }

   public static final int evaluateState() {
      stateCode = -1;
      roundMarker = roundCount;
      // Pending entry charges are taken before any event check, so the credit tests below see
      // them.
      if (pendingReward != 0) {
         addCredits(-pendingReward, 4);
         pendingReward = 0;
      }

      // The minimum charge runs once each time roundCount crosses a multiple of 30, for example on
      // going from 59 to 60 rounds.
      int index = roundCount / 30;
      if (lastTick != index) {
         lastTick = index;
         enforceMinimum();
      }

      if (credits <= 0) {
         stateCode = 4;
         return stateCode;
      } else if (getRoundsLeft() <= 1) {
         stateCode = 0;

         for(index = 0; index < lockedParts.length; ++index) {
            lockedParts[index] = false;
         }

         return stateCode;
      } else if (getRoundsLeft() <= 2) {
         // With exactly two rounds left nothing further is checked, so pending unlock, entry and
         // tier events wait.
         return -1;
      } else {
         if (tierChanged) {
            // Only ranks 1 and 2 have an event code; any other rank returns -1 but still clears
            // tierChanged.
            if (getRank() == 1) {
               stateCode = 8;
            } else if (getRank() == 2) {
               stateCode = 9;
            }

            tierChanged = false;
            return stateCode;
         } else {
            int pair;
            for(index = 0; index < unlockRules.length; ++index) {
               for(pair = 0; pair < unlockRules[index].length >> 1; ++pair) {
                  // Unlocking needs strictly more points than listed, so a style set at 330
                  // unlocks at 331. Only the first unlock found is reported per call; the rest
                  // stay locked and are picked up on later calls.
                  if (!unlocked[index][unlockRules[index][(pair << 1) + 0]] && points > unlockRules[index][pair * 2 + 1]) {
                     unlocked[index][unlockRules[index][(pair << 1) + 0]] = true;
                     stateCode = 16;
                     return stateCode;
                  }
               }
            }

            for(index = 0; index < upgradeTable.length; ++index) {
               // An entry whose column 7 is reached and whose counter is at zero or below is
               // refilled, and its index goes out in eventArgs[0].
               if (points >= upgradeTable[index][7] && entryCounts[index] <= 0) {
                  resetEntry(index);
                  eventArgs[0] = index;
                  stateCode = 19;
                  return stateCode;
               }
            }

            for(index = 0; index < scoreThresholds.length; ++index) {
               // tierIndex moves up one reported step per call: with 600 points and tier 3, one
               // call reports 4, the next 5 and the next 6.
               if (points >= scoreThresholds[index] && index > tierIndex) {
                  tierIndex = index;
                  eventArgs[0] = index;
                  stateCode = 18;
                  return stateCode;
               }
            }

            // Event 3 fires once when credits fall below 500 plus points after having been
            // positive; hasCredits must be set again by addCredits before it can repeat.
            if (credits < computeThreshold() && hasCredits) {
               hasCredits = false;
               stateCode = 3;
               return stateCode;
            } else if (roundEnded) {
               roundEnded = false;
               // The round's net win is reported, then both totals are reset for the next round.
               eventArgs[0] = totalWin - winBaseline;
               totalWin = 0;
               winBaseline = 0;
               stateCode = 6;
               return stateCode;
            } else {
               return stateCode;
            }
         }
      }
   }
}
