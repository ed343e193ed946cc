/*
 * A synchronized counter that starts at 1 and wraps back to 1 when it reaches 0xEFFFFFFF.
 */
package com.lantetro.comm.local.dto;

public class PacketSequence {
  private Integer seq = 1;
  
  public PacketSequence(){
    seq=1;
  }
  
  public PacketSequence(int num){
    seq=num;
  }
  
  public synchronized int nextValue(){
    if(seq == 0xEFFFFFFF) seq = 1;
    else seq=seq+1;
    return seq;
  }
  
  public int currentValue() { return seq; }
  
  public void resetValue() { seq=1; }
  
}
