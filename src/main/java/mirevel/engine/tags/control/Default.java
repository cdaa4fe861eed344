package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

/**
 * The <default> branch of a <switch>.
 */
public class Default extends ContainerAction {
}
