/*
 * Keeps one shared logic puzzle of five columns by four categories, where each cell takes one of
 * five values: a solution, a board of per-cell candidate flags and up to 24 clues. init allocates
 * these arrays, loads the block images and calls generatePuzzle. generatePuzzle shuffles a seeded
 * solution and adds random clues derived from it until propagateRules, run on a fully reset board,
 * narrows every cell to its solution value. propagateRules applies four clue kinds (one value
 * between two others, two values in adjacent columns, one value left of another, two values in one
 * column) plus per-category single-candidate steps, and records the first clue and rule that
 * changed the board. loadTutorialPuzzle writes a fixed solution and 15 clues into the same arrays
 * instead, so init must run first.
 */
package app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.game.ClueState.ClueKind;

import com.weldemex.marple.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * The constructor is private and is called only from Companion.getInstance, so every caller of
 * getInstance gets the same game object, which keeps its puzzle, board and bitmaps between uses.
 */
public final class MemoryGame {
   public static final MemoryGame.Companion Companion = new MemoryGame.Companion();
   /**
    * Capacity of memoryClues. generatePuzzle caps its attempt counter so that its clue target
    * never exceeds 8 + 16 = 24.
    */
   public static final int clueCount = 24;
   public Settings settings;
   /**
    * Indexed [column][category]. After generatePuzzle, each category's five entries are a
    * permutation of 0..4, and -1 marks an entry cleared by clearSolution.
    */
   public int[][] solution;
   /**
    * Holds clueCount ClueState objects created once in init, and only the first numClues are live.
    * Each clue has three parts. getCellCounts gives the category of each part, or the ClueType id
    * 4 or 5 in the middle slot. getMarkers gives the value of each part, with -1 in the middle
    * slot for generated leftTo and sameColumn clues.
    */
   public ClueState[] memoryClues;
   /**
    * Number of live clues. propagateRules reads only this many, and generatePuzzle lowers it again
    * when a new clue removes nothing.
    */
   private int numClues;
   /**
    * Candidate grid indexed [column][category]. flags[value] is true while that value is still
    * possible in that cell, so a cell is decided when exactly one flag remains.
    */
   public FlagHolder[][] memoryBoard;
   private int moves;
   private int hints;
   /**
    * Count of false flags across all 100 board flags after the last propagateRules call. It is 0
    * on a board reset by markAllPossible and 80 when every cell is down to one value.
    */
   private int emptyCells;
   public GameState gameState;
   private Bitmap background;
   /**
    * Filled once by loadBitmaps. Indices 0..19 hold five images per symbol type in ClueType id
    * order, index 20 the leftTo image and index 21 the sameColumn image; getBlockBitmap relies on
    * that layout.
    */
   private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
   private boolean finished;
   private boolean initialized;
   private boolean tutorial;
   /**
    * First rule that fired on the clue recorded in ruleClueIndex during the last propagateRules
    * call, or ruleNothing when no clue changed the board.
    */
   private MemoryGame.Rule lastRule;
   /**
    * Index into memoryClues of the first clue that changed the board in the last propagateRules
    * call, or -1 if none did.
    */
   private int ruleClueIndex;
   private static MemoryGame instance;

   private MemoryGame() {
      // Starting at ruleNothing keeps getLastRule from returning null before propagateRules has
      // ever run. Every other array stays null until init allocates it.
      this.lastRule = MemoryGame.Rule.ruleNothing;
   }

   // Returns the board column where the value is the only candidate left in the category, or -1.
   private final int findUniqueColumn(int category, int value) {
      // Each board column holds four category cells, so the ids 4 and 5 used in the middle part of
      // leftTo and sameColumn clues are answered with -1 instead of being used as a category
      // index.
      if (category != ClueType.leftTo.getId() && category != ClueType.sameColumn.getId()) {
         for(int i = 0; i < 5; ++i) {
            int count = 0;
            int only = -1;

            for(int j = 0; j < 5; ++j) {
               if (this.getMemoryBoard()[i][category].getFlags()[j]) {
                  ++count;
                  only = j;
               }
            }

            // A column where the value is one of several remaining candidates does not count, and
            // the leftmost match wins. Example: if column 1 of the category has only flag 2 set,
            // value 2 returns 1.
            if (count == 1 && only == value) {
               return i;
            }
         }
      }

      return -1;
   }

   public final void setGameState(GameState gameState) {
      this.gameState = gameState;
   }

   public final void setMemoryBoard(FlagHolder[][] memoryBoard) {
      this.memoryBoard = memoryBoard;
   }

   public final void setMemoryClues(ClueState[] memoryClues) {
      this.memoryClues = memoryClues;
   }

   public final void setMoves(int moves) {
      this.moves = moves;
   }

   public final void setHints(int hints) {
      this.hints = hints;
   }

   public final void setSettings(Settings settings) {
      this.settings = settings;
   }

   public final void setSolution(int[][] solution) {
      this.solution = solution;
   }

   public final void setTutorial(boolean tutorial) {
      this.tutorial = tutorial;
   }

   /**
    * Marks all 20 solution entries -1 before generatePuzzle or loadTutorialPuzzle writes them.
    */
   private final void clearSolution() {
      for(int i = 0; i < 5; ++i) {
         for(int j = 0; j < 4; ++j) {
            this.getSolution()[i][j] = -1;
         }
      }

   }

   // Applies the clues to the candidate board until nothing changes (at most 101 passes);
   // returns true when every cell holds exactly its solution value.
   public final boolean propagateRules() {
      // Both are reset so that getRuleClueIndex and getLastRule describe only this call.
      this.ruleClueIndex = -1;
      this.lastRule = MemoryGame.Rule.ruleNothing;
      int iteration = 0;
      // changed is cleared once per pass, not per clue. A clue's rule is therefore taken only when
      // no earlier clue in the same pass has already changed something.
      boolean changed;

      do {
         MemoryGame.Rule rule = MemoryGame.Rule.ruleNothing;
         int clueTotal = this.numClues;
         changed = false;

         for(int clueIndex = 0; clueIndex < clueTotal; ++clueIndex) {
            // Part 0 is A, part 1 is B and part 2 is C. For leftTo and sameColumn clues part 1
            // carries only the ClueType id, and their branches below never read B.
            int physicalA = this.getMemoryClues()[clueIndex].getCellCounts()[0];
            int aColor = this.getMemoryClues()[clueIndex].getMarkers()[0];
            int physicalB = this.getMemoryClues()[clueIndex].getCellCounts()[1];
            int bColor = this.getMemoryClues()[clueIndex].getMarkers()[1];
            int physicalC = this.getMemoryClues()[clueIndex].getCellCounts()[2];
            int cColor = this.getMemoryClues()[clueIndex].getMarkers()[2];
            // ABC clue: B lies strictly between A and C. A may be on either side because
            // generatePuzzle may swap A and C, and the gaps need not be a single column.
            if (this.getMemoryClues()[clueIndex].getClueKind() == ClueKind.typeABC) {
               // B needs a column on each side, so it can never sit in column 0 or column 4.
               if (this.getMemoryBoard()[0][physicalB].getFlags()[bColor]) {
                  if (!changed) {
                     rule = MemoryGame.Rule.ruleABC_BpartEdgeLeft;
                  }

                  this.getMemoryBoard()[0][physicalB].getFlags()[bColor] = false;
                  changed = true;
               }

               if (this.getMemoryBoard()[4][physicalB].getFlags()[bColor]) {
                  if (!changed) {
                     rule = MemoryGame.Rule.ruleABC_BpartEdgeRight;
                  }

                  this.getMemoryBoard()[4][physicalB].getFlags()[bColor] = false;
                  changed = true;
               }

               // Walks right while neither A nor C can be in column col, and removes B from the
               // next column, because B there would have no A or C to its left. Example: if A and
               // C are first possible in column 2, B is removed from columns 1 and 2.
               int col = 0;

               while(col < 4 && !this.getMemoryBoard()[col][physicalA].getFlags()[aColor] && !this.getMemoryBoard()[col][physicalC].getFlags()[cColor]) {
                  ++col;
                  if (this.getMemoryBoard()[col][physicalB].getFlags()[bColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_BpartMiddleFromLeft;
                     }

                     this.getMemoryBoard()[col][physicalB].getFlags()[bColor] = false;
                     changed = true;
                  }
               }

               // Mirror of the scan above, starting from the right. If A and C cannot be in
               // columns 4 and 3 but can be in column 2, B is removed from columns 3 and 2.
               for(col = 4; col > 0 && !this.getMemoryBoard()[col][physicalA].getFlags()[aColor] && !this.getMemoryBoard()[col][physicalC].getFlags()[cColor]; --col) {
                  if (this.getMemoryBoard()[col - 1][physicalB].getFlags()[bColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_BpartMiddleFromRight;
                     }

                     this.getMemoryBoard()[col - 1][physicalB].getFlags()[bColor] = false;
                     changed = true;
                  }
               }

               // Each is -1 unless that value is the sole remaining candidate of some column.
               int posA = this.findUniqueColumn(physicalA, aColor);
               int posC = this.findUniqueColumn(physicalC, cColor);
               // With A and C fixed two columns apart, B must fill the gap. Example: A in column 1
               // and C in column 3 set the cell at column 2, B's category, to exactly B's value
               // and clear its other four flags.
               if (posA != -1 && posC != -1 && Math.abs(posA - posC) == 2) {
                  int middle = (posC < posA ? posC : posA) + 1;

                  for(int value = 0; value < 5; ++value) {
                     if (value == bColor) {
                        if (!this.getMemoryBoard()[middle][physicalB].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABC_ACknown;
                           }

                           this.getMemoryBoard()[middle][physicalB].getFlags()[value] = true;
                           changed = true;
                        }
                     } else if (this.getMemoryBoard()[middle][physicalB].getFlags()[value]) {
                        if (!changed) {
                           rule = MemoryGame.Rule.ruleABC_ACknown;
                        }

                        this.getMemoryBoard()[middle][physicalB].getFlags()[value] = false;
                        changed = true;
                     }
                  }
               }

               // A, B and C occupy three different columns, so a known A column cannot hold B's
               // value or C's value in their categories.
               if (posA != -1) {
                  if (this.getMemoryBoard()[posA][physicalB].getFlags()[bColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_AknownRemoveBC;
                     }

                     this.getMemoryBoard()[posA][physicalB].getFlags()[bColor] = false;
                     changed = true;
                  }

                  if (this.getMemoryBoard()[posA][physicalC].getFlags()[cColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_AknownRemoveBC;
                     }

                     this.getMemoryBoard()[posA][physicalC].getFlags()[cColor] = false;
                     changed = true;
                  }
               }

               if (posC != -1) {
                  if (this.getMemoryBoard()[posC][physicalA].getFlags()[aColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_CknownRemoveAB;
                     }

                     this.getMemoryBoard()[posC][physicalA].getFlags()[aColor] = false;
                     changed = true;
                  }

                  if (this.getMemoryBoard()[posC][physicalB].getFlags()[bColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_CknownRemoveAB;
                     }

                     this.getMemoryBoard()[posC][physicalB].getFlags()[bColor] = false;
                     changed = true;
                  }
               }

               // With B strictly between them, A and C are at least two columns apart, so C is
               // removed from both neighbours of a known A.
               if (posA != -1) {
                  if (posA > 0 && this.getMemoryBoard()[posA - 1][physicalC].getFlags()[cColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_AknownCnotNextToA;
                     }

                     this.getMemoryBoard()[posA - 1][physicalC].getFlags()[cColor] = false;
                     changed = true;
                  }

                  if (posA < 4 && this.getMemoryBoard()[posA + 1][physicalC].getFlags()[cColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_AknownCnotNextToA;
                     }

                     this.getMemoryBoard()[posA + 1][physicalC].getFlags()[cColor] = false;
                     changed = true;
                  }
               }

               if (posC != -1) {
                  if (posC > 0 && this.getMemoryBoard()[posC - 1][physicalA].getFlags()[aColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_CknownAnotNextToC;
                     }

                     this.getMemoryBoard()[posC - 1][physicalA].getFlags()[aColor] = false;
                     changed = true;
                  }

                  if (posC < 4 && this.getMemoryBoard()[posC + 1][physicalA].getFlags()[aColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_CknownAnotNextToC;
                     }

                     this.getMemoryBoard()[posC + 1][physicalA].getFlags()[aColor] = false;
                     changed = true;
                  }
               }

               // A known B column likewise excludes A's value and C's value.
               int posB = this.findUniqueColumn(physicalB, bColor);
               if (posB != -1) {
                  if (this.getMemoryBoard()[posB][physicalA].getFlags()[aColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_BknownRemoveAC;
                     }

                     this.getMemoryBoard()[posB][physicalA].getFlags()[aColor] = false;
                     changed = true;
                  }

                  if (this.getMemoryBoard()[posB][physicalC].getFlags()[cColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleABC_BknownRemoveAC;
                     }

                     this.getMemoryBoard()[posB][physicalC].getFlags()[cColor] = false;
                     changed = true;
                  }
               }

               // A fixed in the middle column with B beside it leaves exactly one column beyond B
               // for C. Example: posA 2 with posB 1 puts C in column 0, and posB 3 puts C in
               // column 4.
               if (posA != -1 && posB != -1 && posA == 2 && Math.abs(posB - posA) == 1) {
                  if (posB < posA) {
                     for(int value = 0; value < 5; ++value) {
                        if (value == cColor) {
                           if (!this.getMemoryBoard()[0][physicalC].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABC_ABknownABmiddleLeft;
                              }

                              this.getMemoryBoard()[0][physicalC].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[0][physicalC].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABC_ABknownABmiddleLeft;
                           }

                           this.getMemoryBoard()[0][physicalC].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  } else {
                     for(int value = 0; value < 5; ++value) {
                        if (value == cColor) {
                           if (!this.getMemoryBoard()[4][physicalC].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABC_ABknownABmiddleRight;
                              }

                              this.getMemoryBoard()[4][physicalC].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[4][physicalC].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABC_ABknownABmiddleRight;
                           }

                           this.getMemoryBoard()[4][physicalC].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  }
               }

               // Same reasoning from C's side: C in column 2 with B in column 3 forces A into
               // column 4, and B in column 1 forces A into column 0.
               if (posC != -1 && posB != -1 && posC == 2 && Math.abs(posB - posC) == 1) {
                  if (posC < posB) {
                     for(int value = 0; value < 5; ++value) {
                        if (value == aColor) {
                           if (!this.getMemoryBoard()[4][physicalA].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABC_CBknownCBmiddleRight;
                              }

                              this.getMemoryBoard()[4][physicalA].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[4][physicalA].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABC_CBknownCBmiddleRight;
                           }

                           this.getMemoryBoard()[4][physicalA].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  } else {
                     for(int value = 0; value < 5; ++value) {
                        if (value == aColor) {
                           if (!this.getMemoryBoard()[0][physicalA].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABC_CBknownCBmiddleLeft;
                              }

                              this.getMemoryBoard()[0][physicalA].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[0][physicalA].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABC_CBknownCBmiddleLeft;
                           }

                           this.getMemoryBoard()[0][physicalA].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  }
               }
            }

            // NextTo clue: A and B sit in adjacent columns in either order. Part 2 repeats part 0,
            // so C is not consulted here.
            if (this.getMemoryClues()[clueIndex].getClueKind() == ClueKind.typeNextTo) {
               int posA = this.findUniqueColumn(physicalA, aColor);
               int posB = this.findUniqueColumn(physicalB, bColor);
               // An A fixed in an edge column has only one neighbour, so that neighbour's cell in
               // B's category is narrowed to B's value.
               if (posA != -1) {
                  if (posA == 0) {
                     for(int value = 0; value < 5; ++value) {
                        if (value == bColor) {
                           if (!this.getMemoryBoard()[1][physicalB].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABA_AknownEdgeLeft;
                              }

                              this.getMemoryBoard()[1][physicalB].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[1][physicalB].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABA_AknownEdgeLeft;
                           }

                           this.getMemoryBoard()[1][physicalB].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  } else if (posA == 4) {
                     for(int value = 0; value < 5; ++value) {
                        if (value == bColor) {
                           if (!this.getMemoryBoard()[3][physicalB].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABA_AknownEdgeRight;
                              }

                              this.getMemoryBoard()[3][physicalB].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[3][physicalB].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABA_AknownEdgeRight;
                           }

                           this.getMemoryBoard()[3][physicalB].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  }
               }

               // Same for a B fixed at an edge, which narrows A's cell in column 1 or column 3.
               if (posB != -1) {
                  if (posB == 0) {
                     for(int value = 0; value < 5; ++value) {
                        if (value == aColor) {
                           if (!this.getMemoryBoard()[1][physicalA].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABA_BknownEdgeLeft;
                              }

                              this.getMemoryBoard()[1][physicalA].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[1][physicalA].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABA_BknownEdgeLeft;
                           }

                           this.getMemoryBoard()[1][physicalA].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  } else if (posB == 4) {
                     for(int value = 0; value < 5; ++value) {
                        if (value == aColor) {
                           if (!this.getMemoryBoard()[3][physicalA].getFlags()[value]) {
                              if (!changed) {
                                 rule = MemoryGame.Rule.ruleABA_BknownEdgeRight;
                              }

                              this.getMemoryBoard()[3][physicalA].getFlags()[value] = true;
                              changed = true;
                           }
                        } else if (this.getMemoryBoard()[3][physicalA].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABA_BknownEdgeRight;
                           }

                           this.getMemoryBoard()[3][physicalA].getFlags()[value] = false;
                           changed = true;
                        }
                     }
                  }
               }

               // An A fixed in columns 1..3 leaves B only at posA - 1 or posA + 1, so B is removed
               // from the other three columns.
               if (posA != -1 && posA >= 1 && posA <= 3) {
                  for(int col = 0; col < 5; ++col) {
                     if (col != posA - 1 && col != posA + 1 && this.getMemoryBoard()[col][physicalB].getFlags()[bColor]) {
                        if (!changed) {
                           rule = MemoryGame.Rule.ruleABA_AknownMiddle;
                        }

                        this.getMemoryBoard()[col][physicalB].getFlags()[bColor] = false;
                        changed = true;
                     }
                  }
               }

               if (posB != -1 && posB >= 1 && posB <= 3) {
                  for(int col = 0; col < 5; ++col) {
                     if (col != posB - 1 && col != posB + 1 && this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                        if (!changed) {
                           rule = MemoryGame.Rule.ruleABA_BknownMiddle;
                        }

                        this.getMemoryBoard()[col][physicalA].getFlags()[aColor] = false;
                        changed = true;
                     }
                  }
               }

               // With neither fixed, an A candidate survives only if B can be in a neighbouring
               // column, and likewise for B. Removals made earlier in this column loop are seen by
               // later columns, so one pass can clear several candidates in a chain.
               if (posA == -1 && posB == -1) {
                  for(int col = 0; col < 5; ++col) {
                     if (this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                        boolean leftNeighbour = col > 0 && this.getMemoryBoard()[col - 1][physicalB].getFlags()[bColor];
                        boolean rightNeighbour = col < 4 && this.getMemoryBoard()[col + 1][physicalB].getFlags()[bColor];
                        if (!leftNeighbour && !rightNeighbour && this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABA_ABnotKnownABapartA;
                           }

                           this.getMemoryBoard()[col][physicalA].getFlags()[aColor] = false;
                           changed = true;
                        }
                     }

                     if (this.getMemoryBoard()[col][physicalB].getFlags()[bColor]) {
                        boolean leftNeighbour = col > 0 && this.getMemoryBoard()[col - 1][physicalA].getFlags()[aColor];
                        boolean rightNeighbour = col < 4 && this.getMemoryBoard()[col + 1][physicalA].getFlags()[aColor];
                        if (!leftNeighbour && !rightNeighbour && this.getMemoryBoard()[col][physicalB].getFlags()[bColor]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleABA_ABnotKnownABapartB;
                           }

                           this.getMemoryBoard()[col][physicalB].getFlags()[bColor] = false;
                           changed = true;
                        }
                     }
                  }
               }
            }

            // LeftTo clue: A is in some column strictly left of C, at any distance.
            if (this.getMemoryClues()[clueIndex].getClueKind() == ClueKind.typeLeftTo) {
               // C needs an A to its left and A needs a C to its right, so C leaves column 0 and A
               // leaves column 4.
               if (this.getMemoryBoard()[0][physicalC].getFlags()[cColor]) {
                  if (!changed) {
                     rule = MemoryGame.Rule.ruleAtoC_removeCfromLeft;
                  }

                  this.getMemoryBoard()[0][physicalC].getFlags()[cColor] = false;
                  changed = true;
               }

               if (this.getMemoryBoard()[4][physicalA].getFlags()[aColor]) {
                  if (!changed) {
                     rule = MemoryGame.Rule.ruleAtoC_removeAfromRight;
                  }

                  this.getMemoryBoard()[4][physicalA].getFlags()[aColor] = false;
                  changed = true;
               }

               int col = 0;

               // Walks right over columns where A is impossible and removes C from each next
               // column. Example: if A is first possible in column 2, C loses columns 1 and 2 and
               // must be in column 3 or 4.
               while(col < 4 && !this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                  ++col;
                  if (this.getMemoryBoard()[col][physicalC].getFlags()[cColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleAtoC_noAleftRemoveC;
                     }

                     this.getMemoryBoard()[col][physicalC].getFlags()[cColor] = false;
                     changed = true;
                  }
               }

               // Walks left from the right over columns where C is impossible, removing A one
               // column further left. Example: C impossible in columns 4 and 3 removes A from
               // columns 3 and 2.
               for(col = 4; col > 0 && !this.getMemoryBoard()[col][physicalC].getFlags()[cColor]; --col) {
                  if (this.getMemoryBoard()[col - 1][physicalA].getFlags()[aColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleAtoC_noCrightRemoveA;
                     }

                     this.getMemoryBoard()[col - 1][physicalA].getFlags()[aColor] = false;
                     changed = true;
                  }
               }

               int posA = this.findUniqueColumn(physicalA, aColor);
               int posC = this.findUniqueColumn(physicalC, cColor);
               // With A fixed and C open, counts C candidates right of A. Exactly one means C is
               // there. Example: A in column 2 with C possible only in column 4 (not 3) narrows
               // cell 4 to C's value and removes C from every other column, including any left of
               // A. A count of 0 changes nothing.
               if (posA != -1 && posC == -1) {
                  int onlyCol = -1;
                  int count = 0;

                  for(col = posA + 1; col < 5; ++col) {
                     if (this.getMemoryBoard()[col][physicalC].getFlags()[cColor]) {
                        ++count;
                        onlyCol = col;
                     }
                  }

                  if (count == 1) {
                     for(int value = 0; value < 5; ++value) {
                        if (value != cColor && this.getMemoryBoard()[onlyCol][physicalC].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleAtoC_AknownOnlyOneCunknownRight;
                           }

                           this.getMemoryBoard()[onlyCol][physicalC].getFlags()[value] = false;
                           changed = true;
                        }
                     }

                     for(col = 0; col < 5; ++col) {
                        if (col != onlyCol && this.getMemoryBoard()[col][physicalC].getFlags()[cColor]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleAtoC_AknownOnlyOneCunknownRight;
                           }

                           this.getMemoryBoard()[col][physicalC].getFlags()[cColor] = false;
                           changed = true;
                        }
                     }
                  }
               }

               // Mirror case: with C fixed and exactly one A candidate left of it, A is fixed in
               // that column.
               if (posA == -1 && posC != -1) {
                  int onlyCol = -1;
                  int count = 0;

                  for(col = 0; col < posC; ++col) {
                     if (this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                        ++count;
                        onlyCol = col;
                     }
                  }

                  if (count == 1) {
                     for(int value = 0; value < 5; ++value) {
                        if (value != aColor && this.getMemoryBoard()[onlyCol][physicalA].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleAtoC_CknownOnlyOneAunknownLeft;
                           }

                           this.getMemoryBoard()[onlyCol][physicalA].getFlags()[value] = false;
                           changed = true;
                        }
                     }

                     for(col = 0; col < 5; ++col) {
                        if (col != onlyCol && this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleAtoC_CknownOnlyOneAunknownLeft;
                           }

                           this.getMemoryBoard()[col][physicalA].getFlags()[aColor] = false;
                           changed = true;
                        }
                     }
                  }
               }
            }

            // SameColumn clue: A's value and C's value share one column, in two different
            // categories, since generatePuzzle never lets the two categories match.
            if (this.getMemoryClues()[clueIndex].getClueKind() == ClueKind.typeSameColumn) {
               int posA = this.findUniqueColumn(physicalA, aColor);
               int posC = this.findUniqueColumn(physicalC, cColor);
               // A fixed and C not yet known: C's cell in A's column is narrowed to C's value.
               if (posA != -1 && posC == -1) {
                  for(int value = 0; value < 5; ++value) {
                     if (value == cColor) {
                        if (!this.getMemoryBoard()[posA][physicalC].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleAinC_Aknown;
                           }

                           this.getMemoryBoard()[posA][physicalC].getFlags()[value] = true;
                           changed = true;
                        }
                     } else if (this.getMemoryBoard()[posA][physicalC].getFlags()[value]) {
                        if (!changed) {
                           rule = MemoryGame.Rule.ruleAinC_Aknown;
                        }

                        this.getMemoryBoard()[posA][physicalC].getFlags()[value] = false;
                        changed = true;
                     }
                  }
               }

               if (posC != -1 && posA == -1) {
                  for(int value = 0; value < 5; ++value) {
                     if (value == aColor) {
                        if (!this.getMemoryBoard()[posC][physicalA].getFlags()[value]) {
                           if (!changed) {
                              rule = MemoryGame.Rule.ruleAinC_Cknown;
                           }

                           this.getMemoryBoard()[posC][physicalA].getFlags()[value] = true;
                           changed = true;
                        }
                     } else if (this.getMemoryBoard()[posC][physicalA].getFlags()[value]) {
                        if (!changed) {
                           rule = MemoryGame.Rule.ruleAinC_Cknown;
                        }

                        this.getMemoryBoard()[posC][physicalA].getFlags()[value] = false;
                        changed = true;
                     }
                  }
               }

               // A column that cannot hold A cannot hold C, and the reverse. The second loop sees
               // the removals made by the first.
               for(int col = 0; col < 5; ++col) {
                  if (!this.getMemoryBoard()[col][physicalA].getFlags()[aColor] && this.getMemoryBoard()[col][physicalC].getFlags()[cColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleAinC_noAremoveC;
                     }

                     this.getMemoryBoard()[col][physicalC].getFlags()[cColor] = false;
                     changed = true;
                  }
               }

               for(int col = 0; col < 5; ++col) {
                  if (!this.getMemoryBoard()[col][physicalC].getFlags()[cColor] && this.getMemoryBoard()[col][physicalA].getFlags()[aColor]) {
                     if (!changed) {
                        rule = MemoryGame.Rule.ruleAinC_noCremoveA;
                     }

                     this.getMemoryBoard()[col][physicalA].getFlags()[aColor] = false;
                     changed = true;
                  }
               }
            }

            // Only the first clue of the whole call that changed the board is recorded, even
            // across passes, together with the first rule that clue used.
            if (changed && this.ruleClueIndex == -1) {
               this.ruleClueIndex = clueIndex;
               this.lastRule = rule;
            }
         }

         // Every column of a category with a single candidate removes that value from the other undecided columns.
         for(int category = 0; category < 4; ++category) {
            for(int col = 0; col < 5; ++col) {
               int count = 0;
               int only = 0;

               for(int value = 0; value < 5; ++value) {
                  if (this.getMemoryBoard()[col][category].getFlags()[value]) {
                     ++count;
                     only = value;
                  }
               }

               if (count == 1) {
                  for(int other = 0; other < 5; ++other) {
                     if (other != col) {
                        int otherCount = 0;

                        for(int value = 0; value < 5; ++value) {
                           if (this.getMemoryBoard()[other][category].getFlags()[value]) {
                              ++otherCount;
                           }
                        }

                        // otherCount > 1 keeps a column that is already decided from losing its
                        // only candidate.
                        if (otherCount > 1 && this.getMemoryBoard()[other][category].getFlags()[only]) {
                           this.getMemoryBoard()[other][category].getFlags()[only] = false;
                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         // A value that fits only one column of its category is fixed there.
         for(int category = 0; category < 4; ++category) {
            for(int value = 0; value < 5; ++value) {
               int onlyCol = -1;
               int count = 0;

               for(int col = 0; col < 5; ++col) {
                  if (this.getMemoryBoard()[col][category].getFlags()[value]) {
                     ++count;
                     onlyCol = col;
                  }
               }

               // A value left in exactly one column of a category must be there. Example: value 3
               // of category 1 possible only in column 2 sets flag 3 of cell (2, 1) and clears its
               // other flags.
               if (count == 1) {
                  for(int other = 0; other < 5; ++other) {
                     // other runs over values here, not columns.
                     if (other == value) {
                        if (!this.getMemoryBoard()[onlyCol][category].getFlags()[other]) {
                           this.getMemoryBoard()[onlyCol][category].getFlags()[other] = true;
                           changed = true;
                        }
                     } else if (this.getMemoryBoard()[onlyCol][category].getFlags()[other]) {
                        this.getMemoryBoard()[onlyCol][category].getFlags()[other] = false;
                        changed = true;
                     }
                  }
               }
            }
         }
      } while(++iteration <= 100 && changed);

      // Tally after the loop ends: emptyCells counts removed flags over all 20 cells, and correct
      // counts cells down to one candidate that equals the solution.
      this.emptyCells = 0;
      int correct = 0;

      for(int col = 0; col < 5; ++col) {
         for(int category = 0; category < 4; ++category) {
            int value = -1;
            int count = 0;

            for(int candidate = 0; candidate < 5; ++candidate) {
               if (this.getMemoryBoard()[col][category].getFlags()[candidate]) {
                  ++count;
                  value = candidate;
               } else {
                  ++this.emptyCells;
               }
            }

            if (count == 1 && value == this.getSolution()[col][category]) {
               ++correct;
            }
         }
      }

      // All 20 cells (5 columns by 4 categories) must match. A pass that changes nothing while
      // cells are still open returns false, as does reaching the pass limit.
      return correct == 20;
   }

   // Builds a random solution from the puzzle seed and adds clues until the rules alone solve it.
   public final void generatePuzzle() {
      // Seeding java.util.Random with the current puzzle number repeats every draw below for the
      // same number, so the same puzzle is rebuilt.
      Random random = new Random(this.getSettings().getCurrentPuzzle());
      this.clearSolution();

      // Each category starts as 0..4 in column order. Swapping each column with a random column
      // keeps it a permutation, so every value appears exactly once per category.
      for(int category = 0; category < 4; ++category) {
         for(int col = 0; col < 5; ++col) {
            this.getSolution()[col][category] = col;
         }

         for(int col = 0; col < 5; ++col) {
            int value = this.getSolution()[col][category];
            int swapCol = random.nextInt(5);
            this.getSolution()[col][category] = this.getSolution()[swapCol][category];
            this.getSolution()[swapCol][category] = value;
         }
      }

      // maxExtra raises the clue target of later attempts. attempts counts the tries at building a
      // clue set that solves the board.
      int maxExtra = 0;
      int attempts = 0;
      boolean done = false;
      // Once set, an ABC clue only counts as a duplicate when all three parts match.
      boolean strictAbc = false;

      do {
         this.numClues = 0;
         // Uses the maxExtra drawn during the previous attempt. Attempts 1 to 60 target 8 clues,
         // since allowPath is 0 before attempt 30 and nextInt(1) returns 0.
         int desiredClues = 8 + maxExtra;
         ++attempts;
         // The cap keeps allowPath at most 17. That keeps maxExtra at most 16 and desiredClues at
         // most 24, the size of memoryClues.
         if (attempts > 510) {
            attempts = 510;
         }

         // The range of extra clues grows by one every 30 attempts. Example: attempt 95 gives
         // allowPath 3 and an extra 0, 1 or 2 for the next attempt.
         int allowPath = attempts / 30;
         if (allowPath > 0) {
            maxExtra = random.nextInt(allowPath);
         }

         // previousEmpty starts at -1 in each attempt, so the 8th clue is never dropped by the
         // no-progress test.
         int placed = 0;
         int previousEmpty = -1;

         generate:
         while(placed < desiredClues) {
            // Draws clues until one is not a duplicate, then returns to the outer loop's count
            // check.
            while(true) {
               ClueState newClue = new ClueState();
               // Choice of kind: the first clue is ABC for draws 0 and 1 and leftTo otherwise.
               // Clues 2 to 7 are always ABC. From the 8th clue on, draws 0-1 give ABC, 2-3
               // leftTo, 4 sameColumn and 5-6 nextTo.
               int type = random.nextInt(7);
               if (type != 0 && type != 1 && (placed <= 0 || placed >= 7)) {
                  if (type != 2 && type != 3 && placed != 0) {
                     if (type == 4) {
                        // Picks one column and two of its categories. Equal categories are bumped
                        // to the next one, so 3 and 3 become 3 and 0.
                        newClue.setClueKind(ClueKind.typeSameColumn);
                        int col = random.nextInt(5);
                        int catA = random.nextInt(4);
                        int catC = random.nextInt(4);
                        if (catC == catA) {
                           ++catC;
                           catC %= 4;
                        }

                        newClue.getCellCounts()[0] = catA;
                        newClue.getCellCounts()[1] = ClueType.sameColumn.getId();
                        newClue.getCellCounts()[2] = catC;
                        newClue.getMarkers()[0] = this.getSolution()[col][catA];
                        newClue.getMarkers()[1] = -1;
                        newClue.getMarkers()[2] = this.getSolution()[col][catC];
                     } else if (type == 5 || type == 6) {
                        newClue.setClueKind(ClueKind.typeNextTo);
                        // col stops at 3 so that col + 1 is a valid column. A takes its value from
                        // col and B from the column to its right.
                        int col = random.nextInt(4);
                        int catA = random.nextInt(4);
                        int catB = random.nextInt(4);
                        newClue.getCellCounts()[0] = catA;
                        newClue.getCellCounts()[1] = catB;
                        newClue.getCellCounts()[2] = catA;
                        newClue.getMarkers()[0] = this.getSolution()[col][catA];
                        newClue.getMarkers()[1] = this.getSolution()[col + 1][catB];
                        newClue.getMarkers()[2] = this.getSolution()[col][catA];
                        // Half the time B's part moves to the front, so either value may be listed
                        // first. Slot 2 always mirrors slot 0.
                        if (random.nextInt(2) == 0) {
                           int swapCategory = newClue.getCellCounts()[1];
                           newClue.getCellCounts()[1] = newClue.getCellCounts()[0];
                           newClue.getCellCounts()[2] = swapCategory;
                           newClue.getCellCounts()[0] = swapCategory;
                           int swapMarker = newClue.getMarkers()[1];
                           newClue.getMarkers()[1] = newClue.getMarkers()[0];
                           newClue.getMarkers()[2] = swapMarker;
                           newClue.getMarkers()[0] = swapMarker;
                        }
                     }
                  } else {
                     newClue.setClueKind(ClueKind.typeLeftTo);
                     // C lies at least one column right of A. Example: colA 0 gives colC 1..3,
                     // colA 2 gives 3, and colA 3 gives 4.
                     int colA = random.nextInt(4);
                     int span = 3 - colA;
                     int colC = colA + 1 + (span > 0 ? random.nextInt(span) : 0);
                     int catA = random.nextInt(4);
                     int catC = random.nextInt(4);
                     newClue.getCellCounts()[0] = catA;
                     newClue.getCellCounts()[1] = ClueType.leftTo.getId();
                     newClue.getCellCounts()[2] = catC;
                     newClue.getMarkers()[0] = this.getSolution()[colA][catA];
                     newClue.getMarkers()[1] = -1;
                     newClue.getMarkers()[2] = this.getSolution()[colC][catC];
                  }
               } else {
                  newClue.setClueKind(ClueKind.typeABC);
                  // Once set, strictAbc stays set for the rest of this method, across later
                  // attempts too.
                  if (placed > 5) {
                     strictAbc = true;
                  }

                  // The columns satisfy colA < colB < colC. Example: colA 0 gives colB 1 or 2,
                  // colA 1 gives colB 2 and colC 3, and colA 2 gives colB 3 and colC 4. Categories
                  // are drawn independently and may repeat.
                  int colA = random.nextInt(3);
                  int spanB = 2 - colA;
                  int colB = colA + 1 + (spanB > 0 ? random.nextInt(spanB) : 0);
                  int spanC = 3 - colB;
                  int colC = colB + 1 + (spanC > 0 ? random.nextInt(spanC) : 0);
                  newClue.getCellCounts()[0] = random.nextInt(4);
                  newClue.getCellCounts()[1] = random.nextInt(4);
                  newClue.getCellCounts()[2] = random.nextInt(4);
                  newClue.getMarkers()[0] = this.getSolution()[colA][newClue.getCellCounts()[0]];
                  newClue.getMarkers()[1] = this.getSolution()[colB][newClue.getCellCounts()[1]];
                  newClue.getMarkers()[2] = this.getSolution()[colC][newClue.getCellCounts()[2]];
                  // Half the time A and C trade places, so the clue can list the right-hand value
                  // first. propagateRules treats both orders alike.
                  if (random.nextInt(2) == 0) {
                     int swapCategory = newClue.getCellCounts()[2];
                     newClue.getCellCounts()[2] = newClue.getCellCounts()[0];
                     newClue.getCellCounts()[0] = swapCategory;
                     int swapMarker = newClue.getMarkers()[2];
                     newClue.getMarkers()[2] = newClue.getMarkers()[0];
                     newClue.getMarkers()[0] = swapMarker;
                  }
               }

               // Compares only with stored clues of the same kind. On a duplicate the inner loop
               // draws a fresh clue without counting it.
               int existing = this.numClues;
               boolean duplicate = false;

               for(int index = 0; index < existing; ++index) {
                  if (this.getMemoryClues()[index].getClueKind() == ClueKind.typeABC && newClue.getClueKind() == ClueKind.typeABC) {
                     // Until strictAbc is set, two ABC clues with the same middle category and
                     // value are duplicates whatever their ends. Afterwards the ends must also
                     // match, in either order.
                     if (this.getMemoryClues()[index].getCellCounts()[1] == newClue.getCellCounts()[1] && this.getMemoryClues()[index].getMarkers()[1] == newClue.getMarkers()[1] && (!strictAbc || this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[0] && this.getMemoryClues()[index].getCellCounts()[2] == newClue.getCellCounts()[2] && this.getMemoryClues()[index].getMarkers()[2] == newClue.getMarkers()[2] || this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[2] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[2] && this.getMemoryClues()[index].getCellCounts()[2] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[2] == newClue.getMarkers()[0])) {
                        duplicate = true;
                        break;
                     }
                  } else if (this.getMemoryClues()[index].getClueKind() == ClueKind.typeSameColumn && newClue.getClueKind() == ClueKind.typeSameColumn) {
                     // SameColumn clues match with their two parts in either order.
                     if (this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[0] && this.getMemoryClues()[index].getCellCounts()[2] == newClue.getCellCounts()[2] && this.getMemoryClues()[index].getMarkers()[2] == newClue.getMarkers()[2] || this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[2] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[2] && this.getMemoryClues()[index].getCellCounts()[2] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[2] == newClue.getMarkers()[0]) {
                        duplicate = true;
                        break;
                     }
                  } else if (this.getMemoryClues()[index].getClueKind() == ClueKind.typeLeftTo && newClue.getClueKind() == ClueKind.typeLeftTo) {
                     // LeftTo clues match only in the same order, since A left of C and C left of
                     // A are different statements.
                     if (this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[0] && this.getMemoryClues()[index].getCellCounts()[2] == newClue.getCellCounts()[2] && this.getMemoryClues()[index].getMarkers()[2] == newClue.getMarkers()[2]) {
                        duplicate = true;
                        break;
                     }
                  } else if (this.getMemoryClues()[index].getClueKind() == ClueKind.typeNextTo && newClue.getClueKind() == ClueKind.typeNextTo && (this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[0] && this.getMemoryClues()[index].getCellCounts()[1] == newClue.getCellCounts()[1] && this.getMemoryClues()[index].getMarkers()[1] == newClue.getMarkers()[1] || this.getMemoryClues()[index].getCellCounts()[0] == newClue.getCellCounts()[1] && this.getMemoryClues()[index].getMarkers()[0] == newClue.getMarkers()[1] && this.getMemoryClues()[index].getCellCounts()[1] == newClue.getCellCounts()[0] && this.getMemoryClues()[index].getMarkers()[1] == newClue.getMarkers()[0])) {
                     // NextTo clues compare parts 0 and 1 in either order.
                     duplicate = true;
                     break;
                  }
               }

               if (!duplicate) {
                  // The clue is stored in the next free slot before it is tested.
                  this.getMemoryClues()[this.numClues++] = newClue;
                  // placed counts the clues before this one, so 7 means the 8th clue is in.
                  if (placed >= 7) {
                     // The board is reset and every stored clue is applied from scratch, so the
                     // test measures the whole clue set, not just the new clue.
                     this.markAllPossible();
                     done = this.propagateRules();
                     if (done) {
                        // Leaving the labelled loop with done true also ends the outer do-while,
                        // keeping this clue set.
                        break generate;
                     }

                     // A clue that removed no candidates is dropped again.
                     if (previousEmpty != -1 && previousEmpty == this.emptyCells) {
                        // Dropping the clue frees its slot for the next draw. placed is lowered so
                        // that the ++placed below leaves the count unchanged.
                        --this.numClues;
                        --placed;
                     }

                     previousEmpty = this.emptyCells;
                  }

                  ++placed;
                  continue generate;
               }
            }
         }
      } while(!done);

      // At least 8 clues are live here. Each is swapped with a random live slot, so the first
      // slots do not always hold the early forced ABC clues.
      int clueTotal = this.numClues;

      for(int index = 0; index < clueTotal; ++index) {
         ClueState clue = this.getMemoryClues()[index];
         int swapIndex = random.nextInt(this.numClues);
         this.getMemoryClues()[index] = this.getMemoryClues()[swapIndex];
         this.getMemoryClues()[swapIndex] = clue;
      }

      // Bubble sort by ClueKind id. Only a strictly smaller id moves forward, so clues of one kind
      // keep their shuffled order.
      if (this.getSettings().getAutoSortClues()) {
         int passes = this.numClues - 1;

         for(int m = 0; m < passes; ++m) {
            int n = this.numClues - 1 - m;

            for(int p = 0; p < n; ++p) {
               if (this.getMemoryClues()[p + 1].getClueKind().getId() < this.getMemoryClues()[p].getClueKind().getId()) {
                  ClueState clue = this.getMemoryClues()[p];
                  this.getMemoryClues()[p] = this.getMemoryClues()[p + 1];
                  this.getMemoryClues()[p + 1] = clue;
               }
            }
         }
      }

   }

   /**
    * Writes a fixed puzzle into the arrays init allocated, so init must already have run. Only
    * slots 0..14 are overwritten; slots 15 and up keep older clues but lie past numClues.
    */
   public final void loadTutorialPuzzle() {
      this.clearSolution();
      this.markAllPossible();
      this.numClues = 15;
      // Each clue is written as the categories of parts 0..2, then their values, then the kind.
      // LeftTo clues carry 4 and sameColumn clues 5 in the middle category, as ClueType ids.
      // propagateRules reads no middle value for those kinds, and nextTo clues repeat part 0 in
      // part 2.
      this.getMemoryClues()[0].getCellCounts()[0] = 0;
      this.getMemoryClues()[0].getCellCounts()[1] = 0;
      this.getMemoryClues()[0].getCellCounts()[2] = 3;
      this.getMemoryClues()[0].getMarkers()[0] = 2;
      this.getMemoryClues()[0].getMarkers()[1] = 3;
      this.getMemoryClues()[0].getMarkers()[2] = 2;
      this.getMemoryClues()[0].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[1].getCellCounts()[0] = 0;
      this.getMemoryClues()[1].getCellCounts()[1] = 2;
      this.getMemoryClues()[1].getCellCounts()[2] = 2;
      this.getMemoryClues()[1].getMarkers()[0] = 2;
      this.getMemoryClues()[1].getMarkers()[1] = 2;
      this.getMemoryClues()[1].getMarkers()[2] = 3;
      this.getMemoryClues()[1].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[2].getCellCounts()[0] = 1;
      this.getMemoryClues()[2].getCellCounts()[1] = 0;
      this.getMemoryClues()[2].getCellCounts()[2] = 3;
      this.getMemoryClues()[2].getMarkers()[0] = 1;
      this.getMemoryClues()[2].getMarkers()[1] = 2;
      this.getMemoryClues()[2].getMarkers()[2] = 4;
      this.getMemoryClues()[2].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[3].getCellCounts()[0] = 3;
      this.getMemoryClues()[3].getCellCounts()[1] = 2;
      this.getMemoryClues()[3].getCellCounts()[2] = 0;
      this.getMemoryClues()[3].getMarkers()[0] = 4;
      this.getMemoryClues()[3].getMarkers()[1] = 4;
      this.getMemoryClues()[3].getMarkers()[2] = 1;
      this.getMemoryClues()[3].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[4].getCellCounts()[0] = 2;
      this.getMemoryClues()[4].getCellCounts()[1] = 2;
      this.getMemoryClues()[4].getCellCounts()[2] = 0;
      this.getMemoryClues()[4].getMarkers()[0] = 1;
      this.getMemoryClues()[4].getMarkers()[1] = 3;
      this.getMemoryClues()[4].getMarkers()[2] = 3;
      this.getMemoryClues()[4].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[5].getCellCounts()[0] = 3;
      this.getMemoryClues()[5].getCellCounts()[1] = 1;
      this.getMemoryClues()[5].getCellCounts()[2] = 3;
      this.getMemoryClues()[5].getMarkers()[0] = 1;
      this.getMemoryClues()[5].getMarkers()[1] = 2;
      this.getMemoryClues()[5].getMarkers()[2] = 0;
      this.getMemoryClues()[5].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[6].getCellCounts()[0] = 3;
      this.getMemoryClues()[6].getCellCounts()[1] = 3;
      this.getMemoryClues()[6].getCellCounts()[2] = 1;
      this.getMemoryClues()[6].getMarkers()[0] = 4;
      this.getMemoryClues()[6].getMarkers()[1] = 0;
      this.getMemoryClues()[6].getMarkers()[2] = 2;
      this.getMemoryClues()[6].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[7].getCellCounts()[0] = 3;
      this.getMemoryClues()[7].getCellCounts()[1] = 0;
      this.getMemoryClues()[7].getCellCounts()[2] = 3;
      this.getMemoryClues()[7].getMarkers()[0] = 4;
      this.getMemoryClues()[7].getMarkers()[1] = 2;
      this.getMemoryClues()[7].getMarkers()[2] = 0;
      this.getMemoryClues()[7].setClueKind(ClueKind.typeABC);
      this.getMemoryClues()[8].getCellCounts()[0] = 1;
      this.getMemoryClues()[8].getCellCounts()[1] = 5;
      this.getMemoryClues()[8].getCellCounts()[2] = 0;
      this.getMemoryClues()[8].getMarkers()[0] = 0;
      this.getMemoryClues()[8].getMarkers()[1] = 0;
      this.getMemoryClues()[8].getMarkers()[2] = 4;
      this.getMemoryClues()[8].setClueKind(ClueKind.typeSameColumn);
      this.getMemoryClues()[9].getCellCounts()[0] = 3;
      this.getMemoryClues()[9].getCellCounts()[1] = 4;
      this.getMemoryClues()[9].getCellCounts()[2] = 0;
      this.getMemoryClues()[9].getMarkers()[0] = 4;
      this.getMemoryClues()[9].getMarkers()[1] = 0;
      this.getMemoryClues()[9].getMarkers()[2] = 3;
      this.getMemoryClues()[9].setClueKind(ClueKind.typeLeftTo);
      this.getMemoryClues()[10].getCellCounts()[0] = 1;
      this.getMemoryClues()[10].getCellCounts()[1] = 4;
      this.getMemoryClues()[10].getCellCounts()[2] = 3;
      this.getMemoryClues()[10].getMarkers()[0] = 1;
      this.getMemoryClues()[10].getMarkers()[1] = 0;
      this.getMemoryClues()[10].getMarkers()[2] = 2;
      this.getMemoryClues()[10].setClueKind(ClueKind.typeLeftTo);
      this.getMemoryClues()[11].getCellCounts()[0] = 2;
      this.getMemoryClues()[11].getCellCounts()[1] = 4;
      this.getMemoryClues()[11].getCellCounts()[2] = 0;
      this.getMemoryClues()[11].getMarkers()[0] = 3;
      this.getMemoryClues()[11].getMarkers()[1] = 0;
      this.getMemoryClues()[11].getMarkers()[2] = 4;
      this.getMemoryClues()[11].setClueKind(ClueKind.typeLeftTo);
      this.getMemoryClues()[12].getCellCounts()[0] = 1;
      this.getMemoryClues()[12].getCellCounts()[1] = 4;
      this.getMemoryClues()[12].getCellCounts()[2] = 1;
      this.getMemoryClues()[12].getMarkers()[0] = 3;
      this.getMemoryClues()[12].getMarkers()[1] = 0;
      this.getMemoryClues()[12].getMarkers()[2] = 1;
      this.getMemoryClues()[12].setClueKind(ClueKind.typeLeftTo);
      this.getMemoryClues()[13].getCellCounts()[0] = 0;
      this.getMemoryClues()[13].getCellCounts()[1] = 2;
      this.getMemoryClues()[13].getCellCounts()[2] = 0;
      this.getMemoryClues()[13].getMarkers()[0] = 0;
      this.getMemoryClues()[13].getMarkers()[1] = 4;
      this.getMemoryClues()[13].getMarkers()[2] = 0;
      this.getMemoryClues()[13].setClueKind(ClueKind.typeNextTo);
      this.getMemoryClues()[14].getCellCounts()[0] = 0;
      this.getMemoryClues()[14].getCellCounts()[1] = 1;
      this.getMemoryClues()[14].getCellCounts()[2] = 0;
      this.getMemoryClues()[14].getMarkers()[0] = 3;
      this.getMemoryClues()[14].getMarkers()[1] = 3;
      this.getMemoryClues()[14].getMarkers()[2] = 3;
      this.getMemoryClues()[14].setClueKind(ClueKind.typeNextTo);
      // Each category below is a permutation of 0..4. Check against clue 8: column 4 holds value 0
      // in category 1 and value 4 in category 0, the pair that sameColumn clue names.
      this.getSolution()[0][0] = 0;
      this.getSolution()[0][1] = 4;
      this.getSolution()[0][2] = 0;
      this.getSolution()[0][3] = 4;
      this.getSolution()[1][0] = 2;
      this.getSolution()[1][1] = 3;
      this.getSolution()[1][2] = 4;
      this.getSolution()[1][3] = 3;
      this.getSolution()[2][0] = 3;
      this.getSolution()[2][1] = 1;
      this.getSolution()[2][2] = 2;
      this.getSolution()[2][3] = 0;
      this.getSolution()[3][0] = 1;
      this.getSolution()[3][1] = 2;
      this.getSolution()[3][2] = 3;
      this.getSolution()[3][3] = 2;
      this.getSolution()[4][0] = 4;
      this.getSolution()[4][1] = 0;
      this.getSolution()[4][2] = 1;
      this.getSolution()[4][3] = 1;
   }

   public static final MemoryGame getInstance() {
      return Companion.getInstance();
   }

   public final Bitmap getBackground() {
      return this.background;
   }

   /**
    * Symbol types map to list entry type id × 5 + index, with index 0..4. Example: number (id 1)
    * with index 2 gives entry 7, loaded from block_number_3. leftTo and sameColumn ignore index.
    */
   public final Bitmap getBlockBitmap(MemoryGame.ClueType type, int index) {
      Bitmap bitmap;
      switch (type) {
         case leftTo:
            bitmap = this.bitmaps.get(20);
            break;
         case sameColumn:
            bitmap = this.bitmaps.get(21);
            break;
         default:
            bitmap = this.bitmaps.get(type.getId() * 5 + index);
            break;
      }

      return bitmap;
   }

   public final MemoryGame.Rule getLastRule() {
      return this.lastRule;
   }

   public final int getRuleClueIndex() {
      return this.ruleClueIndex;
   }

   public final GameState getGameState() {
      return this.gameState;
   }

   public final FlagHolder[][] getMemoryBoard() {
      return this.memoryBoard;
   }

   public final ClueState[] getMemoryClues() {
      return this.memoryClues;
   }

   public final int getNumClues() {
      return this.numClues;
   }

   public final int getMoves() {
      return this.moves;
   }

   public final int getHints() {
      return this.hints;
   }

   public final Settings getSettings() {
      return this.settings;
   }

   public final int[][] getSolution() {
      return this.solution;
   }

   /**
    * Runs once per instance, and later calls return at once, so a new puzzle needs a direct
    * generatePuzzle call. Settings, solution, clues and board are all created before
    * generatePuzzle because it reads each of them, and initialized is set only after the puzzle
    * exists.
    */
   public final void init(Context context) {
      if (!this.initialized) {
         this.setSettings(new Settings(context));
         this.setGameState(new GameState(context));
         this.loadBitmaps(context);
         this.finished = false;
         this.moves = 0;
         this.hints = 0;
         // Five columns of four categories, matching the board's shape.
         int[][] newSolution = new int[5][];

         for(int index = 0; index < 5; ++index) {
            newSolution[index] = new int[4];
         }

         this.setSolution(newSolution);
         int count = MemoryGame.clueCount;
         ClueState[] clues = new ClueState[count];

         for(int index = 0; index < count; ++index) {
            clues[index] = new ClueState();
         }

         this.setMemoryClues(clues);
         // generatePuzzle sets every flag through markAllPossible before any propagateRules call
         // reads them.
         FlagHolder[][] board = new FlagHolder[5][];

         for(int index2 = 0; index2 < 5; ++index2) {
            FlagHolder[] column = new FlagHolder[4];

            for(int index3 = 0; index3 < 4; ++index3) {
               column[index3] = new FlagHolder();
            }

            board[index2] = column;
         }

         this.setMemoryBoard(board);
         this.generatePuzzle();
         this.initialized = true;
      }
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final boolean isInitialized() {
      return this.initialized;
   }

   public final boolean isTutorial() {
      return this.tutorial;
   }

   // Loads five block images for each of the four symbol types, then the leftTo and sameColumn images.
   private final void loadBitmaps(Context context) {
      // The background image is kept outside the bitmaps list, so list index 0 is the first block
      // image.
      this.background = BitmapFactory.decodeResource(context.getResources(), R.drawable.container_bg);

      for(int type = 0; type < 4; ++type) {
         int index = 0;

         while(index < 5) {
            String prefix = "block_";
            if (type == MemoryGame.ClueType.alpha.getId()) {
               prefix = "block_alpha";
            } else if (type == MemoryGame.ClueType.number.getId()) {
               prefix = "block_number";
            } else if (type == MemoryGame.ClueType.dice.getId()) {
               prefix = "block_dice";
            } else if (type == MemoryGame.ClueType.symbol.getId()) {
               prefix = "block_symbol";
            }

            // index is raised before the name is built, so names run from _1 to _5 while list
            // positions start at 0.
            ++index;
            String name = prefix + "_" + index;
            // Resources are looked up by a name built at run time, from block_alpha_1 through
            // block_symbol_5.
            int identifier = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            this.bitmaps.add(BitmapFactory.decodeResource(context.getResources(), identifier));
         }
      }

      // Appended after the 20 block images, so these land at indices 20 and 21.
      this.bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.left_to));
      this.bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.same_column));
   }

   /**
    * Sets all 100 flags, making every value possible in every cell. generatePuzzle calls this
    * before each propagateRules test.
    */
   private final void markAllPossible() {
      for(int col = 0; col < 5; ++col) {
         for(int category = 0; category < 4; ++category) {
            for(int value = 0; value < 5; ++value) {
               this.getMemoryBoard()[col][category].getFlags()[value] = true;
            }
         }
      }

   }

   /**
    * Clears the finished flag and the counters only; the solution, clues and board are left as
    * they are.
    */
   public final void reset() {
      this.finished = false;
      this.moves = 0;
      this.hints = 0;
   }

   public final void setFinished(boolean finished) {
      this.finished = finished;
   }

   /**
    * Ids 0..3 name the four symbol categories, used as board category indices and bitmap groups.
    * Ids 4 and 5 appear only in the middle part of leftTo and sameColumn clues.
    */
   public static enum ClueType {
      alpha(0),
      number(1),
      dice(2),
      symbol(3),
      leftTo(4),
      sameColumn(5);

      public static final MemoryGame.ClueType.Factory Companion = new MemoryGame.ClueType.Factory();
      private final int id;

      private ClueType(int id) {
         this.id = id;
      }

      public final int getId() {
         return this.id;
      }

      public static final class Factory {
         private Factory() {
         }

         /**
          * Linear search over values(). fromId(5) returns sameColumn, and an id outside 0..5
          * throws IllegalArgumentException.
          */
         public final MemoryGame.ClueType fromId(int id) {
            MemoryGame.ClueType[] types = MemoryGame.ClueType.values();
            MemoryGame.ClueType found = null;

            for(int index = 0; index < types.length; ++index) {
               if (types[index].getId() == id) {
                  found = types[index];
                  break;
               }
            }

            if (found == null) {
               throw new IllegalArgumentException("Invalid id");
            }

            return found;
         }
      }
   }

   /**
    * Names of the deductions propagateRules can make, grouped by clue kind. ruleNothing means no
    * clue changed the board, and the last rule used is read through getLastRule.
    */
   public static enum Rule {
      ruleNothing,
      ruleABC_BpartEdgeLeft,
      ruleABC_BpartEdgeRight,
      ruleABC_BpartMiddleFromLeft,
      ruleABC_BpartMiddleFromRight,
      ruleABC_ACknown,
      ruleABC_AknownRemoveBC,
      ruleABC_CknownRemoveAB,
      ruleABC_AknownCnotNextToA,
      ruleABC_CknownAnotNextToC,
      ruleABC_BknownRemoveAC,
      ruleABC_ABknownABmiddleLeft,
      ruleABC_ABknownABmiddleRight,
      ruleABC_CBknownCBmiddleLeft,
      ruleABC_CBknownCBmiddleRight,
      ruleABA_AknownEdgeLeft,
      ruleABA_AknownEdgeRight,
      ruleABA_BknownEdgeLeft,
      ruleABA_BknownEdgeRight,
      ruleABA_AknownMiddle,
      ruleABA_BknownMiddle,
      ruleABA_ABnotKnownABapartA,
      ruleABA_ABnotKnownABapartB,
      ruleAtoC_removeCfromLeft,
      ruleAtoC_removeAfromRight,
      ruleAtoC_noAleftRemoveC,
      ruleAtoC_noCrightRemoveA,
      ruleAtoC_AknownOnlyOneCunknownRight,
      ruleAtoC_CknownOnlyOneAunknownLeft,
      ruleAinC_Aknown,
      ruleAinC_Cknown,
      ruleAinC_noAremoveC,
      ruleAinC_noCremoveA;
   }

   /**
    * Static access to the shared game and to clueCount.
    */
   public static final class Companion {
      private Companion() {
      }

      // Creates the shared game on first use.
      public final MemoryGame getInstance() {
         // The constructor sets lastRule only, so the new game has no arrays until init runs.
         if (MemoryGame.instance == null) {
            MemoryGame.instance = new MemoryGame();
         }

         return MemoryGame.instance;
      }

      public final int getClueCount() {
         return MemoryGame.clueCount;
      }
   }
}
