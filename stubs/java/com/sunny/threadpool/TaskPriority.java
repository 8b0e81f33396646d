// Stand-in for the sunny thread pool's TaskPriority: earlier constants run first.
package com.sunny.threadpool;

public enum TaskPriority {
    UI_NORM
}
