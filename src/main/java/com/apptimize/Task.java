/*
 * A Runnable subtype that restates run and adds no other members.
 */
package com.apptimize;

interface Task extends Runnable {
    @Override
    void run();
}
