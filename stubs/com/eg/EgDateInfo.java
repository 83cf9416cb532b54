// Stand-in for the eG agent's EgDateInfo: the current date and time as text.
package com.eg;

import java.util.Date;

public class EgDateInfo
  {

    public String egetDate()
      {
        return new Date().toString();
      }
  }
