/*
 * Data for one payment row, plus the choice of an icon from its direction and status.
 * getStatusKind sorts the raw status into buckets, and getIcon turns the bucket into an image
 * unless direction is 0.
 */
package app.cards;

import app.payment.AuthScreens;

import javax.microedition.lcdui.Image;

public final class CardPayment {
   public String origAmount;
   public String amount;
   public String account;
   public String comment;
   public String date;
   public String authCode;
   public String trmId;
   public int status;
   public int errorCode;
   public int direction;

   /**
    * Direction 0 always gives the logo. Otherwise kinds 0 and 2 give the card icon, 3 the green
    * dot, and 1, 4 or anything else the red dot.
    */
   public final Image getIcon() {
      if (this.direction == 0) {
         return AuthScreens.logoIcon;
      } else {
         switch(this.getStatusKind()) {
         case 0:
         case 2:
            return AuthScreens.cardIcon;
         case 1:
         default:
            return AuthScreens.dotRedImage;
         case 3:
            return AuthScreens.dotGreenImage;
         }
      }
   }

   /**
    * Example: 9 gives 0, 30 gives 1, 55 gives 2, 75 gives 3, 120 gives 4, and negative values give
    * 1.
    */
   public final int getStatusKind() {
      if (this.status == 9) {
         return 0;
      } else if (this.status >= 0 && this.status < 50) {
         return 1;
      } else if (this.status >= 50 && this.status <= 59) {
         return 2;
      } else if (this.status >= 60 && this.status <= 99) {
         return 3;
      } else {
         return this.status >= 100 ? 4 : 1;
      }
   }
}
