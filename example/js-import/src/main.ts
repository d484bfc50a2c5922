import { answer } from './lib';

console.log(answer);
