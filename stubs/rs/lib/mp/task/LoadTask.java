// Stand-in for the engine library's load task: a group of loads.
package rs.lib.mp.task;

public class LoadTask extends GroupTask {
}
