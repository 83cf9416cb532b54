// Stand-in for the eG agent's EgUtilities: only the factory that the upgrade helper calls.
package com.egurkha.util;

public class EgUtilities
  {

    public static EgUtilities createInstance()
      {
        return new EgUtilities();
      }
  }
