package com.apptimize;

import java.util.List;

/** A config-tree node with targeting conditions, evaluated by StateEvaluator. */
interface Jsonable {
    List<Condition> getAnyConditions();

    List<Condition> getAllConditions();
}
