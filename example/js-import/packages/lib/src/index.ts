export { capitalize as upper } from './strings';
