// Stand-in for the host platform's time service that a view hands out (see TimeServiceHelper).
package kd.bos.service;

public interface ITimeService {
}
