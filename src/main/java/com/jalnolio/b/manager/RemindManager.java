/*
 * Declares a manager type that adds nothing to what AbstractManager provides.
 */
package com.jalnolio.b.manager;

import com.jalnolio.common.AbstractManager;

public class RemindManager extends AbstractManager {
}
